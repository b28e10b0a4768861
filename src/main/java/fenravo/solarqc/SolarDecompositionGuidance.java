/*
 * Produces user-facing text about the decomposition methods. The ensemble's member list comes from
 * a ConstrainedMultimodelEnsemble built anew on every call, so the names shown always match what
 * that class reports. explanation builds a paragraph for a chosen model from the constants'
 * display names and descriptions. All methods are static and keep no state.
 */
package fenravo.solarqc;

import fenravo.solarqc.decomposition.ConstrainedMultimodelEnsemble;

import java.util.List;
import java.util.stream.Collectors;

/** Serves canonical user-facing method guidance from the decomposition source of truth. */
public final class SolarDecompositionGuidance {

	private SolarDecompositionGuidance() {
	}

	public static List<SolarDecompositionModel> ensembleMembers() {
		return new ConstrainedMultimodelEnsemble().memberModels();
	}

	public static String ensembleMemberNames() {
		// Members are sorted by publicationYear in ascending order and joined with ", ", so a 1977
		// member comes before a 1982 one. The sort is stable, so members with equal years keep the
		// order memberModels returned.
		return ensembleMembers().stream()
				.sorted((left, right) -> Integer.compare(left.publicationYear(), right.publicationYear()))
				.map(SolarDecompositionModel::displayName)
				.collect(Collectors.joining(", "));
	}

	public static String explanation(SolarDecompositionModel selectedModel) {
		// A null selection is treated as the ensemble, which is the same default that
		// SolarDecompositionModel.parse returns for blank input.
		SolarDecompositionModel model = selectedModel == null
				? SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE : selectedModel;
		if (model == SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE) {
			return "The constrained multimodel ensemble uses four established hourly methods. "
					+ "Orgill & Hollands (1977) and Erbs, Klein & Duffie (1982) estimate diffuse "
					+ "fraction from the hourly clearness index. Maxwell (1987), DISC estimates "
					+ "direct-normal irradiation from clearness index and pressure-corrected air "
					+ "mass, and is included only when its solar-elevation, complete-daylight-interval, "
					+ "and extraterrestrial-radiation requirements are satisfied. "
					+ SolarDecompositionModel.REINDL_REDUCED_1990.displayName() + " estimates diffuse "
					+ "fraction using clearness index and solar elevation. Future Weather Generator applies "
					+ "the same low-sun taper, nonnegative limits, extraterrestrial direct-normal cap, and "
					+ "solar-energy closure constraint to every eligible candidate. The final direct-normal "
					+ "and diffuse-horizontal estimates are the constrained medians of the available candidates.";
		}
		// Every model except the ensemble shares this template, so its wording depends entirely on
		// description(). The template adds its own period after the description.
		return model.displayName() + ": " + model.description() + ". When selected individually, "
				+ "this method supplies the candidate estimate and Future Weather Generator applies the "
				+ "same low-sun, physical-limit, and solar-energy closure constraints used by the ensemble.";
	}
}
