package fenravo.solarqc;

/** Result of deriving missing solar components from available horizontal radiation. */
public record SolarDecompositionResult(boolean valid,
		String reason,
		SolarDecompositionModel model,
		double ghiWhM2,
		double dniWhM2,
		double dhiWhM2,
		double directHorizontalWhM2,
		double clearnessIndex,
		double diffuseFraction,
		double lowSunWeight,
		boolean extraterrestrialDniCapped,
		int candidateCount,
		double closureResidualWhM2) {
}
