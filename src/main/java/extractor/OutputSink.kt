package extractor

// Where an extractor writes its tracks.
interface OutputSink {
    fun track(id: Int, type: Int): TrackSink

    fun onPacketIgnored(seekInfo: SeekInfo?)

    fun postUpdate()
}

interface TrackSink

interface SeekInfo
