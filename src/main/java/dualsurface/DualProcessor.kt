package dualsurface

// A processor of the dual node; it takes its outputs as the default one does.
class DualProcessor : surface.DefaultProcessor()
