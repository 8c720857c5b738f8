package com.zendelix.showcase.api.livedata

import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData

/** The app's live data that loads through OAX and reloads on its broadcasts ([BroadcastLiveData]). */
typealias OALiveData<T> = BroadcastLiveData<T>

/** [OALiveData] that combines other live data as sources ([ReceiverMediatorLiveData]). */
typealias OAMediatorLiveData<T> = ReceiverMediatorLiveData<T>
