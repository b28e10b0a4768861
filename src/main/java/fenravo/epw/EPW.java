/*
 * Holds one weather file in memory. The constructor loads the file at a path through EpwReader,
 * copies its header sections, comments, data periods and hourly rows into fields, and reports each
 * read issue to the caller's buffer and to the log. It also records whether the file parsed and
 * whether it is valid for morphing. Setters then replace sections, and saveEPW, getString,
 * saveSTATFile or saveEPWComparison write them out. The time axis and validation report are
 * cached: replacing periods or rows clears them, and the next getter rebuilds both.
 */
package fenravo.epw;

import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.ResolvedGroundConfiguration;
import fenravo.functions.longwave.InfraredAudit;
import fenravo.functions.solar.DiffuseIrradiationModel;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.logging.FWGLogger;
import fenravo.logging.ThreadSafeOutput;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.morphing.CloudCoverRounding;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class EPW {
	/**
	 * Starts from the configuration resolved from the legacy ground options, so a file that is
	 * never given one still has a non-null setting.
	 */
	private ResolvedGroundConfiguration groundConfiguration =
			ResolvedGroundConfiguration.resolve(GroundOptions.legacy(), null);
	private Map<String, Object> groundAudit = Map.of();

	public ResolvedGroundConfiguration getGroundConfiguration() { return groundConfiguration; }

	/**
	 * Each of the three rounding modes below is kept separately and starts at HOURLY_NEAREST.
	 * Their setters reject null with a NullPointerException, so the getters never return null.
	 */
	private CloudCoverRounding windSpeedRounding = CloudCoverRounding.HOURLY_NEAREST;

	private boolean experimentalTotalCoverResidual;

	public CloudCoverRounding getWindSpeedRounding() { return windSpeedRounding; }

	public void setWindSpeedRounding(CloudCoverRounding mode) {
		this.windSpeedRounding = Objects.requireNonNull(mode); }
	public boolean isExperimentalTotalCoverResidual() {
		return experimentalTotalCoverResidual; }
	public void setExperimentalTotalCoverResidual(boolean enabled) {
		this.experimentalTotalCoverResidual = enabled; }

	private CloudCoverRounding opaqueSkyCoverRounding = CloudCoverRounding.HOURLY_NEAREST;

	public CloudCoverRounding getOpaqueSkyCoverRounding() {
		return opaqueSkyCoverRounding; }

	public void setOpaqueSkyCoverRounding(CloudCoverRounding mode) {
		this.opaqueSkyCoverRounding = Objects.requireNonNull(mode); }

	private CloudCoverRounding cloudRounding = CloudCoverRounding.HOURLY_NEAREST;

	private final String path_EPW;
	/**
	 * EPW_READ is true only when the reader reported no errors and produced a time axis.
	 * EPW_PARSED is true whenever the reader returned without throwing. A file can therefore be
	 * parsed but not read.
	 */
	private final boolean EPW_READ;
	private final boolean EPW_PARSED;
	private final boolean EPW_VARIABLE_LIMITS;
	private final EpwInputTimePolicy inputTimePolicy;
	private EPW_Location epw_location;
	private EPW_Design_Conditions epw_design_conditions;
	private EPW_Typical_Extreme_Periods epw_typical_extreme_periods;
	private EPW_Ground_Temperatures epw_ground_temperatures;
	private EPW_Holidays_Daylight_Savings epw_holidays_daylight_savings;

	public CloudCoverRounding getCloudCoverRounding() { return cloudRounding; }

	public void setCloudCoverRounding(CloudCoverRounding value) {
		this.cloudRounding = Objects.requireNonNull(value);
	}

	public void setGroundConfiguration(ResolvedGroundConfiguration value) {
		this.groundConfiguration = Objects.requireNonNull(value);
	}

	public Map<String, Object> getGroundAudit() { return groundAudit; }

	public void setGroundAudit(Map<String, Object> value) {
		// Copies the map into a LinkedHashMap before wrapping it, so the caller's later edits do
		// not show through and the insertion order is kept.
		this.groundAudit = Collections
				.unmodifiableMap(new LinkedHashMap<>(value));
	}

	public EpwInputTimePolicy getInputTimePolicy() { return inputTimePolicy; }

	private InfraredAudit infraredAudit;

	public InfraredAudit getInfraredAudit() { return infraredAudit; }

	public void setInfraredAudit(InfraredAudit value) {
		this.infraredAudit = value;
	}

	/**
	 * Shared audit state; captureControlFor hands one instance's state to another EPW, so two
	 * files can point at the same object.
	 */
	private final MonthlyAuditState monthlyAudit = new MonthlyAuditState();

	public void setCentralMonthlySignal(InterpolatedVariablesScenario signal) {
		monthlyAudit.central = signal;
	}

	public InterpolatedVariablesScenario getCentralMonthlySignal() {
		return monthlyAudit.central;
	}

	public void setMonthlyAuditReader(
			Function<List<EPW_Data_Fields>, String> reader) {
		monthlyAudit.reader = reader;
	}

	/**
	 * Stores the baseline's audit state as this file's control recipient. It must be called on the
	 * file whose control rows should reach that baseline, not the other way round.
	 */
	public void captureControlFor(EPW baseline) {
		monthlyAudit.controlRecipient = baseline.monthlyAudit;
	}

	public List<EPW_Data_Fields> getVerifiedControlRows() {
		return monthlyAudit.verifiedControl;
	}

	public void recordWrittenMonthlyAudit(List<EPW_Data_Fields> rows) {
		monthlyAudit.written(rows);
	}

	private Map<String, Object> solarQcProvenance = Map.of();

	public Map<String, Object> getSolarQcProvenance() { return solarQcProvenance; }

	public void setSolarQcProvenance(Map<String, Object> value) {
		// Map.copyOf takes an immutable snapshot and throws NullPointerException if any key or
		// value is null. Iteration order is not kept.
		this.solarQcProvenance = Map.copyOf(value);
	}

	private boolean generatedWeather;

	public boolean isGeneratedWeather() { return generatedWeather; }

	public void setGeneratedWeather(boolean value) { this.generatedWeather = value; }

	public String getClimateSignalAudit() { return monthlyAudit.report(); }

	public void setClimateSignalAudit(String value) {
		// Resets the monthly audit state with the given text instead of storing a plain field, so
		// getClimateSignalAudit reports from that state.
		monthlyAudit.reset(value);
	}

	private String moistureAudit;

	public String getMoistureAudit() { return moistureAudit; }

	public void setMoistureAudit(String audit) { this.moistureAudit = audit; }

	// ArrayList's
	private ArrayList<EPW_Comment> epw_comments = new ArrayList<>();
	private EPW_Data_Periods epw_data_periods;
	private ArrayList<EPW_Data_Fields> epw_data_fields = new ArrayList<>();
	private EpwTimeAxis epwTimeAxis;
	private EpwValidationReport epwValidationReport;
	private DiffuseIrradiationModel diffuseIrradiationModel;
	private SolarDecompositionModel solarDecompositionModel;
	private IlluminanceModel illuminanceModel;
	private SolarHourAdjustment solarHourAdjustmentOption;
	/**
	 * Collects deprecation notices raised in the constructor, separately from the caller's
	 * errorsAndWarnings buffer.
	 */
	private StringBuffer adjustmentWarnings = new StringBuffer();
	/**
	 * Its length follows the option chosen in the constructor: 0 for None, 12 for By_Month and 366
	 * for By_Day.
	 */
	public float solarHourAdjustment[];
	
	private String file_suffix;
	
	public EPW(StringBuffer errorsAndWarnings, String path_EPW, SolarHourAdjustment solarHourAdjustmentOption,
			DiffuseIrradiationModel diffuseIrradiationModelOption,
			boolean EPW_VARIABLE_LIMITS, boolean doEcho) {
		// Maps the legacy diffuse model to a decomposition model and uses the Perez 1990
		// illuminance model. It then restores the option passed in, so getDiffuseIrradiationModel
		// returns exactly what the caller gave, including null.
		this(errorsAndWarnings, path_EPW, solarHourAdjustmentOption,
				legacyModel(diffuseIrradiationModelOption),
				IlluminanceModel.PEREZ_1990, EPW_VARIABLE_LIMITS, doEcho);
		this.diffuseIrradiationModel = diffuseIrradiationModelOption;
	}

	public EPW(StringBuffer errorsAndWarnings, String path_EPW, SolarHourAdjustment solarHourAdjustmentOption,
			SolarDecompositionModel decompositionModel, IlluminanceModel illuminanceModel,
			boolean EPW_VARIABLE_LIMITS, boolean doEcho) {
		this(errorsAndWarnings, path_EPW, solarHourAdjustmentOption, decompositionModel,
				illuminanceModel, EPW_VARIABLE_LIMITS, doEcho, EpwInputTimePolicy.STRICT);
	}

	public EPW(StringBuffer errorsAndWarnings, String path_EPW,
			SolarHourAdjustment solarHourAdjustmentOption,
			SolarDecompositionModel decompositionModel,
			IlluminanceModel illuminanceModel, boolean EPW_VARIABLE_LIMITS,
			boolean doEcho, EpwInputTimePolicy inputTimePolicy) {
		// The check runs first, so a missing policy throws before any file is touched.
		this.inputTimePolicy = Objects.requireNonNull(inputTimePolicy,
				"EPW input time policy is required");
		// Constructor used to extract information from the EPW file whose
		// location is provided.
		this.file_suffix = "";
		this.path_EPW = path_EPW;
		this.EPW_VARIABLE_LIMITS = EPW_VARIABLE_LIMITS;
		this.solarHourAdjustmentOption = solarHourAdjustmentOption;
		// Initialize values of the arrays
		switch(this.solarHourAdjustmentOption) {
		case None:
			this.solarHourAdjustment = new float[0];
			break;
		case By_Month:
			this.solarHourAdjustment = new float[12];
			break;
		case By_Day:
			this.solarHourAdjustment = new float[366];
			break;
		}
		if (this.solarHourAdjustmentOption != SolarHourAdjustment.None) {
			this.adjustmentWarnings.append(String.format(Locale.ROOT,
					" ** WARNING ** Solar hour adjustment is deprecated and ignored; "
							+ "solar geometry now uses the validated EPW Local Standard "
							+ "Time axis.%n"));
		}
		// A null decomposition model falls back to the constrained ensemble, and a null
		// illuminance model falls back to Perez 1990.
		this.solarDecompositionModel = decompositionModel == null
				? SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE
				: decompositionModel;
		this.illuminanceModel = illuminanceModel == null
				? IlluminanceModel.PEREZ_1990
				: illuminanceModel;
		// Only the three single-model decompositions map back to a legacy diffuse model; every
		// other choice leaves this null.
		this.diffuseIrradiationModel = legacyDiffuseModel(this.solarDecompositionModel);
		if (doEcho) {
			ThreadSafeOutput.info("EPW Configuration: Solar decomposition method = %s",
					this.solarDecompositionModel.displayName());
			ThreadSafeOutput.info("EPW Configuration: Illuminance method = %s",
					this.illuminanceModel.displayName());
			if (this.solarHourAdjustmentOption == SolarHourAdjustment.None) {
				ThreadSafeOutput.info("EPW Configuration: Solar hour adjustment = None");
			} else {
				ThreadSafeOutput.info(
						"EPW Configuration: Legacy solar hour adjustment = %s (deprecated and ignored)",
						this.solarHourAdjustmentOption.name());
			}
			ThreadSafeOutput.info("Loading EPW file: %s", path_EPW);
		}
		// These locals carry the outcome out of the try and catch, because each final flag must be
		// assigned exactly once, after both paths.
		boolean epwParsed = false;
		boolean epwReadDone = false;
		try {
			EpwReadResult readResult = new EpwReader().read(Path.of(path_EPW),
					inputTimePolicy);
			this.epw_location = readResult.getLocation();
			this.epw_design_conditions = readResult.getDesignConditions();
			this.epw_typical_extreme_periods = readResult.getTypicalExtremePeriods();
			this.epw_ground_temperatures = readResult.getGroundTemperatures();
			this.epw_holidays_daylight_savings = readResult.getHolidaysDaylightSavings();
			this.epw_comments = new ArrayList<>(readResult.getComments());
			this.epw_data_periods = readResult.getDataPeriods();
			this.epw_data_fields = new ArrayList<>(readResult.getDataFields());
			this.epwValidationReport = readResult.getValidationReport();
			this.epwTimeAxis = readResult.getTimeAxis().orElse(null);
			epwParsed = true;
			// Each summary becomes one line such as " ** WARNING ** " followed by code, count
			// label, ": " and the first message. Errors are logged as severe, and everything else
			// as a warning.
			for (EpwReadIssueSummary issue : readResult.getIssueSummaries()) {
				String prefix = issue.severity() == EpwReadIssue.Severity.ERROR
						? " ** ERROR ** "
						: " ** WARNING ** ";
				String summaryMessage = issue.code() + issue.countLabel() + ": "
						+ issue.firstMessage();
				errorsAndWarnings.append(prefix).append(summaryMessage)
						.append(System.lineSeparator());

				if (issue.severity() == EpwReadIssue.Severity.ERROR) {
					FWGLogger.getLogger(EPW.class)
							.severe("EPW validation error in " + path_EPW + ": "
									+ summaryMessage);
				} else {
					FWGLogger.getLogger(EPW.class)
							.warning("EPW validation warning in " + path_EPW + ": "
									+ summaryMessage);
				}
			}
			// A file with reader errors, or without a time axis, is kept in memory but marked not
			// ready for morphing.
			epwReadDone = !readResult.hasErrors() && this.epwTimeAxis != null;
			// Field limits are applied only to rows from a valid read, and only when the caller
			// asked for variable limits. Any problems they find go into the same buffer.
			if (epwReadDone && this.EPW_VARIABLE_LIMITS) {
				for (EPW_Data_Fields record : this.epw_data_fields) {
					record.applyFieldLimits(true, errorsAndWarnings);
				}
			}
			if (doEcho) {
				ThreadSafeOutput.debug("EPW file encoding detected: %s",
						readResult.getCharset().displayName());
				if (!epwReadDone) {
					ThreadSafeOutput.warning("EPW was parsed but is not valid for morphing; preprocessing is required: %s",
							path_EPW);
				}
			}
		} catch (EpwParseException ex) {
			String message = " ** ERROR ** " + ex.getMessage() + System.lineSeparator();
			errorsAndWarnings.append(message);
			FWGLogger.getLogger(EPW.class).severe(ex.getMessage());
		}
		this.EPW_PARSED = epwParsed;
		this.EPW_READ = epwReadDone;
	}

	public String getFile_suffix() { return file_suffix; }

	/**
	 * An empty string means writing failed; the reason is only in errorsAndWarnings.
	 */
	public String getString(StringBuffer errorsAndWarnings) {
		try {
			return new EpwWriter().toText(this);
		} catch (EpwWriteException ex) {
			errorsAndWarnings.append(" ** ERROR ** ").append(ex.getMessage())
					.append(System.lineSeparator());
			return "";
		}
	}

	public String getPath_EPW() { return path_EPW; }

	public EPW_Location getEpw_location() { return epw_location; }

	public EPW_Design_Conditions getEpw_design_conditions() { return epw_design_conditions; }

	public EPW_Typical_Extreme_Periods getEpw_typical_extreme_periods() {
		return epw_typical_extreme_periods;
	}

	public EPW_Ground_Temperatures getEpw_ground_temperatures() { return epw_ground_temperatures; }

	public EPW_Holidays_Daylight_Savings getEpw_holidays_daylight_savings () {
		return this.epw_holidays_daylight_savings;
	}

	public ArrayList<EPW_Comment> getEpw_comments() { return epw_comments; }

	public EPW_Data_Periods getEpw_data_periods() { return epw_data_periods; }

	public ArrayList<EPW_Data_Fields> getEpw_data_fields() { return epw_data_fields; }

	/**
	 * Rebuilds lazily after a data setter has cleared the cache. It throws if validation of the
	 * current periods and rows still yields no axis.
	 */
	public EpwTimeAxis getEpwTimeAxis() {
		if (this.epwTimeAxis == null) {
			this.rebuildTimeAxis();
		}
		if (this.epwTimeAxis == null) {
			throw new IllegalStateException("EPW has no valid normalized time axis");
		}
		return this.epwTimeAxis;
	}

	/**
	 * Unlike getEpwTimeAxis, this never throws for a missing axis. It returns the report, which
	 * explains why the axis is missing.
	 */
	public EpwValidationReport getEpwValidationReport() {
		if (this.epwValidationReport == null) {
			this.rebuildTimeAxis();
		}
		return this.epwValidationReport;
	}

	/**
	 * Recomputes the report and the axis together from the current periods and rows, so the two
	 * caches always describe the same data.
	 */
	public EpwValidationReport rebuildTimeAxis() {
		this.epwValidationReport = new EpwFormatValidator()
				.validate(this.epw_data_periods, this.epw_data_fields);
		this.epwTimeAxis = this.epwValidationReport.timeAxis().orElse(null);
		return this.epwValidationReport;
	}

	public void setEpw_location(EPW_Location epw_location) { this.epw_location = epw_location; }

	public void setEpw_design_conditions(EPW_Design_Conditions epw_design_conditions) {
		this.epw_design_conditions = epw_design_conditions;
	}

	public void setEpw_typical_extreme_periods(EPW_Typical_Extreme_Periods epw_typical_extreme_periods) {
		this.epw_typical_extreme_periods = epw_typical_extreme_periods;
	}

	public void setEpw_ground_temperatures(EPW_Ground_Temperatures epw_ground_temperatures) {
		this.epw_ground_temperatures = epw_ground_temperatures;
	}

	public void setEpw_holidays_daylight_savings(EPW_Holidays_Daylight_Savings epw_holidays_daylight_savings) {
		this.epw_holidays_daylight_savings = epw_holidays_daylight_savings;
	}

	public void setEpw_comments(ArrayList<EPW_Comment> epw_comments) { this.epw_comments = epw_comments; }

	public void setEpw_data_periods(EPW_Data_Periods epw_data_periods) {
		this.epw_data_periods = epw_data_periods;
		// Clears both caches, so the next getter validates against the new periods instead of
		// returning the stale axis.
		this.epwTimeAxis = null;
		this.epwValidationReport = null;
	}

	public void setEpw_data_fields(ArrayList<EPW_Data_Fields> epw_data_fields) {
		this.epw_data_fields = epw_data_fields;
		// The same clearing as for periods applies here. Edits made in place to the existing list
		// do not clear the caches; only replacing the list does.
		this.epwTimeAxis = null;
		this.epwValidationReport = null;
	}

	public boolean isEPW_READ() { return EPW_READ; }

	public boolean isEPW_PARSED() { return EPW_PARSED; }

	public StringBuffer getAdjustmentWarnings() { return adjustmentWarnings; }

	// Methods

	public void saveEPWComparison(StringBuffer printOutputs, StringBuffer errorsAndWarnings, String path_output, EPW epw) {
		// The argument is the reference and this file is the target in the written CSV.
		printOutputs.append(String.format(Locale.ROOT, "%n\tSaving comparison between the two EPW files...%n\t%s%n",
					path_output));
		try {
			EpwComparisonInput reference = EpwComparisonInput.encoded(epw,
					"Working EPW from " + epw.getPath_EPW());
			EpwComparisonInput target = EpwComparisonInput.encoded(this,
					"Working EPW from " + this.getPath_EPW());
			EpwComparisonCsv.write(reference, target, Path.of(path_output));
		} catch (IOException ex) {
			errorsAndWarnings.append(ex.getMessage()).append(System.lineSeparator());
			// An IOException is both recorded in the buffer and rethrown unchecked, so the
			// caller's flow stops. saveEPW instead only records and logs the error.
			throw new UncheckedIOException(ex);
		}
	}

	public void saveSTATFile(StringBuffer printOutputs, StringBuffer errorsAndWarnings, String path_output) {
		new EpwStatFileWriter(this).save(printOutputs, errorsAndWarnings, path_output);
	}

	public void saveEPW(StringBuffer printOutputs, StringBuffer errorsAndWarnings, String path_output) {
		// This method is used to save the morphed EPW in disk
		printOutputs.append(String.format(Locale.ROOT, "%n\tSaving morphed EPW file...%n\t")).append(path_output)
				.append(String.format(Locale.ROOT, "%n"));
		try {
			new EpwArtifactWriter().write(this, Path.of(path_output));
		} catch (EpwWriteException ex) {
			String err = " ** ERROR ** " + ex.getMessage() + System.lineSeparator();
			errorsAndWarnings.append(err);
			FWGLogger.getLogger(EPW.class).severe(ex.getMessage());
		}
	}
	 
	@Deprecated
	public void determineHourAdjustment(EPW dummyEPW) {
		// Sets every entry to zero. With the None option the array is empty and nothing changes.
		if (this.solarHourAdjustment != null) {
			Arrays.fill(this.solarHourAdjustment, 0.0f);
		}
	}

	/**
	 * A null model falls back to the constrained ensemble. The switch has no default, so every
	 * DiffuseIrradiationModel constant must appear in it.
	 */
	private static SolarDecompositionModel legacyModel(DiffuseIrradiationModel model) {
		if (model == null) return SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE;
		return switch (model) {
		case Ridley_Boland_Lauret_2010 -> SolarDecompositionModel.RIDLEY_BOLAND_LAURET_2010;
		case Engerer_2015 -> SolarDecompositionModel.ENGERER_2015_METHOD_2;
		case Paulescu_Blaga_2019 -> SolarDecompositionModel.PAULESCU_BLAGA_2019;
		};
	}

	public SolarHourAdjustment getSolarHourAdjustmentOption() {
		return this.solarHourAdjustmentOption;
	}

	/**
	 * This is the inverse of legacyModel for the three shared models. Any other decomposition,
	 * including the ensemble default, maps to null.
	 */
	private static DiffuseIrradiationModel legacyDiffuseModel(SolarDecompositionModel model) {
		if (model == null) return null;
		return switch (model) {
		case RIDLEY_BOLAND_LAURET_2010 -> DiffuseIrradiationModel.Ridley_Boland_Lauret_2010;
		case ENGERER_2015_METHOD_2 -> DiffuseIrradiationModel.Engerer_2015;
		case PAULESCU_BLAGA_2019 -> DiffuseIrradiationModel.Paulescu_Blaga_2019;
		default -> null;
		};
	}

	@Deprecated
	public DiffuseIrradiationModel getDiffuseIrradiationModel() {
		return diffuseIrradiationModel;
	}

	public SolarDecompositionModel getSolarDecompositionModel() {
		return solarDecompositionModel;
	}

	public IlluminanceModel getIlluminanceModel() {
		return illuminanceModel;
	}
}
