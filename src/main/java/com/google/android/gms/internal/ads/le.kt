package com.google.android.gms.internal.ads

/**
 * The view binding of the setup wizard's layout (wizard_preview), under the name the wizard gives
 * it: u the root, v the app bar's binding, w the frame of the wizard's steps, x the preview.
 */
class le(val u: Any, val v: Any, val w: Any, val x: Any, val kind: Int)
