/*
 * Turns one weather file, either read from disk or serialized from an in-memory `EPW`, into the
 * comparison view that `EpwComparisonCsv` reads through package-private fields. Both factories
 * pass text to the private constructor. The constructor parses it through `EpwDocumentParser` and
 * `EpwReader.processingView` to get the time axis and location. It then rescans the raw lines
 * itself for ground-temperature blocks and data records. `EpwParseException` is rethrown as
 * `IOException`, so callers handle one exception type.
 */
package fenravo.epw;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class EpwComparisonInput {

	/**
	 * These columns set both which values are compared and the order of the CSV rows. N34 is left
	 * out here and read separately in the constructor.
	 */
	static final List<EpwFieldDefinition> FIELDS = List.of(
			EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE,
			EpwFieldDefinition.N7_DEW_POINT_TEMPERATURE,
			EpwFieldDefinition.N8_RELATIVE_HUMIDITY,
			EpwFieldDefinition.N9_ATMOSPHERIC_STATION_PRESSURE,
			EpwFieldDefinition.N10_EXTRATERRESTRIAL_HORIZONTAL_RADIATION,
			EpwFieldDefinition.N11_EXTRATERRESTRIAL_DIRECT_NORMAL_RADIATION,
			EpwFieldDefinition.N12_HORIZONTAL_INFRARED_RADIATION_INTENSITY,
			EpwFieldDefinition.N13_GLOBAL_HORIZONTAL_RADIATION,
			EpwFieldDefinition.N14_DIRECT_NORMAL_RADIATION,
			EpwFieldDefinition.N15_DIFFUSE_HORIZONTAL_RADIATION,
			EpwFieldDefinition.N16_GLOBAL_HORIZONTAL_ILLUMINANCE,
			EpwFieldDefinition.N17_DIRECT_NORMAL_ILLUMINANCE,
			EpwFieldDefinition.N18_DIFFUSE_HORIZONTAL_ILLUMINANCE,
			EpwFieldDefinition.N19_ZENITH_LUMINANCE,
			EpwFieldDefinition.N21_WIND_SPEED,
			EpwFieldDefinition.N22_TOTAL_SKY_COVER,
			EpwFieldDefinition.N23_OPAQUE_SKY_COVER,
			EpwFieldDefinition.N30_SNOW_DEPTH,
			EpwFieldDefinition.N33_LIQUID_PRECIPITATION_DEPTH);

	final String label;
	final EpwTimeAxis axis;
	/**
	 * Keyed by depth in ascending order. A null value marks a depth that appeared more than once.
	 */
	final Map<Double, double[]> ground = new TreeMap<>();
	/**
	 * Holds one array per time-axis interval, each 35 wide and indexed by column number, with NaN
	 * wherever nothing was read.
	 */
	final double[][] rows;
	private final EPW_Location location;

	public static EpwComparisonInput read(Path file) throws IOException {
		return read(file, file);
	}

	/**
	 * The file is decoded from `file`, but `published` is used as the parse source and, in
	 * absolute normalized form, as the label in messages.
	 */
	public static EpwComparisonInput read(Path file, Path published) throws IOException {
		try {
			EpwTextDecoder.DecodedText decoded = new EpwTextDecoder().decodeFile(file);
			return new EpwComparisonInput(published, published.toAbsolutePath().normalize().toString(),
					decoded.text(), decoded.charset());
		} catch (EpwParseException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * The weather object is serialized and treated as UTF-8 so that it goes through the same
	 * parsing path as a file on disk. The caller supplies the label.
	 */
	public static EpwComparisonInput encoded(EPW weather, String label) throws IOException {
		try {
			return new EpwComparisonInput(Path.of(weather.getPath_EPW()), label,
					new EpwDocumentSerializer().serialize(weather), StandardCharsets.UTF_8);
		} catch (EpwParseException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	private EpwComparisonInput(Path source, String label, String text, Charset charset)
			throws IOException, EpwParseException {
		EpwReadResult parsed = EpwReader.processingView(new EpwDocumentParser().parse(source, text,
				charset), EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS);
		if (parsed.hasErrors()) {
			EpwReadIssue issue = parsed.getIssues().stream()
					.filter(candidate -> candidate.severity() == EpwReadIssue.Severity.ERROR).findFirst().orElseThrow();
			throw new IOException("Invalid EPW time axis in " + label + ": " + issue.message());
		}
		this.label = label;
		this.axis = parsed.getTimeAxis()
				.orElseThrow(() -> new IOException("Missing EPW time axis in " + label));
		this.location = parsed.getLocation();
		// The number of rows is fixed by the axis. The line scan below must fill exactly this
		// many, which is checked after the loop.
		this.rows = new double[axis.size()][];
		int index = 0;
		for (Iterator<String> lines = text.lines().iterator(); lines.hasNext();) {
			String line = lines.next().stripLeading();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("GROUND TEMPERATURES")) {
				String[] header = line.split(",", -1);
				// Depth sits at token 2, and each depth block takes 16 tokens, with the twelve
				// months at `i+4` to `i+15`. For example, the first depth is `header[2]` with
				// months `header[6]` to `header[17]`, and the next depth is `header[18]`.
				for (int i = 2; i < header.length; i += 16) {
					double depth = Double.parseDouble(header[i]);
					// `Double.parseDouble` accepts "NaN" and "Infinity", so a finite check is
					// needed in addition to parsing.
					if (!Double.isFinite(depth)) {
						throw new IOException("Nonfinite ground depth in " + label);
					}
					// Normalizes -0.0 to 0.0 so both map to the same key
					if (depth == 0.0) {
						depth = 0.0;
					}
					// A second occurrence replaces the temperatures with null, and any later
					// occurrence finds the key still present and keeps null. The months of
					// duplicate blocks are not parsed.
					if (ground.containsKey(depth)) {
						ground.put(depth, null);
					} else {
						double[] temperatures = new double[12];
						ground.put(depth, temperatures);
						for (int m = 0; m < 12; m++) {
							temperatures[m] = Double.parseDouble(header[i + 4 + m]);
						}
					}
				}
				continue;
			}
			// Only lines starting with a digit or sign count as data records. Every other header
			// line is skipped.
			if (!Character.isDigit(line.charAt(0)) && line.charAt(0) != '+' && line.charAt(0) != '-') {
				continue;
			}
			String[] tokens = line.split(",", -1);
			double[] values = new double[35];
			Arrays.fill(values, Double.NaN);
			for (EpwFieldDefinition field : FIELDS) {
				int column = field.getColumnNumber();
				// A short line leaves its missing columns as NaN.
				if (column < tokens.length) {
					values[column] = field.comparisonValue(tokens[column]);
				}
			}
			// N34 is read only when the line has exactly 35 tokens. Otherwise it stays NaN.
			if (tokens.length == 35) {
				values[34] = EpwFieldDefinition.N34_LIQUID_PRECIPITATION_QUANTITY
						.comparisonValue(tokens[34]);
			}
			rows[index++] = values;
		}
		// Catches files with fewer data lines than the parsed time axis expects.
		if (index != rows.length) {
			throw new IOException("Weather record count differs from the time axis in " + label);
		}
	}

	public EPW_Location location() {
		return location;
	}

}
