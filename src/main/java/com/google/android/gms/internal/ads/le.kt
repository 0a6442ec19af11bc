package com.google.android.gms.internal.ads

/**
 * The app's view binding of the setup wizard's layout (wizard_preview), under the name its caller
 * gives: the root (u), the app bar's BarBinding (v), the frame of the wizard's screen (w) and the
 * preview (x); kind is the layout's number among the bindings of this shape.
 */
class le(val u: Any, val v: Any, val w: Any, val x: Any, val kind: Int)
