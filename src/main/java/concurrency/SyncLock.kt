package concurrency

// The monitor a registry's providers are guarded by.
class SyncLock
