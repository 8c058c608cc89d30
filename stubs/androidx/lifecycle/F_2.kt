// Stand-in for the lifecycle library's class under this name: no served package has it.
package androidx.lifecycle

class F_2
