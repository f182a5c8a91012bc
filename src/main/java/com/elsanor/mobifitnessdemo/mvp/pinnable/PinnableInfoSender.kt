package com.elsanor.mobifitnessdemo.mvp.pinnable

class PinnableInfoSender {
    val infos = java.util.concurrent.ConcurrentHashMap<String, PinnableInfo>()

    fun put(info: PinnableInfo) {
        infos[info.type] = info
    }
}
