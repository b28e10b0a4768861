package fenravo.request;

/** Closed set of executable application-level requests. */
public sealed interface ApplicationRequest
        permits GenerationRequest, EpwComparisonRequest {
}
