/*
 * A TrackSink with no members of its own.
 */
package source

import extractor.TrackSink

class SampleBuffer : TrackSink
