package upstream

// The upstream a completion action follows: a source like any other.
typealias UpstreamFlow = flowops.SourceFlow
