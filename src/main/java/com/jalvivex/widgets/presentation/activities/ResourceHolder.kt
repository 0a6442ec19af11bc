package com.jalvivex.widgets.presentation.activities

import android.content.Context

/** The context whose resources the setup wizard reads. */
class ResourceHolder(val context: Context)
