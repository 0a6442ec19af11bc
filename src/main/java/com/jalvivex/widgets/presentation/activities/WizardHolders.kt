package com.jalvivex.widgets.presentation.activities

import android.app.Activity

/** The wizard activity's permission requests. */
class PermissionHolder(val activity: Activity)

/** The wizard activity's resources. */
class ResourceHolder(val activity: Activity)

/** The wizard's own settings. */
class WizardSettings
