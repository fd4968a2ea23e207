// Stand-in for the AndroidX minified class the registry recreates; it has a no-argument constructor.
package androidx.lifecycle

class j
