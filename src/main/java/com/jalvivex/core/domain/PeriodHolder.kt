package com.jalvivex.core.domain

import android.content.Context

interface PeriodHolder {
    val context: Context
}
