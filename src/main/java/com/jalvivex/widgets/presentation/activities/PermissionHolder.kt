package com.jalvivex.widgets.presentation.activities

import android.app.Activity

/** The activity that the setup wizard's permission requests are made from. */
class PermissionHolder(val activity: Activity)
