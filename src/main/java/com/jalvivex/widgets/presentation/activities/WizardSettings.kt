package com.jalvivex.widgets.presentation.activities

/** The setup wizard's own settings; it holds no values yet. */
class WizardSettings
