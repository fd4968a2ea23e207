package upstream

import flow.Stream

// The upstream a completion action follows.
interface UpstreamFlow : Stream
