package com.jalvivex.core.domain

/** Holds what a preview's period is computed in (see providers.PeriodConfig). */
interface PeriodHolder
