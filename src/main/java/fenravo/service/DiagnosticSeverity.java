package fenravo.service;

/** Severity used by structured diagnostics. */
public enum DiagnosticSeverity { INFO, WARNING, ERROR }
