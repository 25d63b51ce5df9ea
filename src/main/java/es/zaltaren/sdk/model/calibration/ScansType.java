package es.zaltaren.sdk.model.calibration;

/** Kinds of stored scans of a floor. */
public enum ScansType { GROUND_TRUTH, CALIBRATION, VALIDATION }
