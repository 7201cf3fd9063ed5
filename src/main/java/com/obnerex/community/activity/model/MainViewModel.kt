package com.obnerex.community.activity.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    /**
     * Empty until the screen starts its splash (or, in integration tests, dismisses it).
     */
    val experience = MutableLiveData<Experience>()
}
