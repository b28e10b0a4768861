package fenravo.service;

/** Outcome of a boundary run. */
public enum RunStatus { SUCCESS, FAILED, CANCELLED }
