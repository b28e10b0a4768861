/*
 * Holds the fields of one weather data record as plain storage with getters and setters, and does
 * no parsing, validation or unit conversion. The date and time fields are primitive `int`, so an
 * unset one reads as 0. The weather fields are boxed `Float`, or `String` for the source flag and
 * N27, so null can stand for a value that was never set. Subclasses can read and write the
 * protected fields directly, bypassing the setters. The getters and setters only pass the stored
 * value through.
 */
package fenravo.epw;

/**
 * Abstract, so a record exists only through a subclass. This type contributes state and accessors
 * and no behaviour of its own.
 */
abstract class EpwDataRecordFields {

	// ----------------------------------------------------------------------
	// N1–N5 Date and time fields
	// ----------------------------------------------------------------------

	protected int N1_year;
	/**
	 * The month, day, hour and minute fields default to 0 until set. A month or day of 0 is
	 * outside the calendar range, so a record whose setters were skipped can be recognised by
	 * these values.
	 */
	protected int N2_month;
	protected int N3_day;
	protected int N4_hour;
	protected int N5_minute;

	// ----------------------------------------------------------------------
	// A1 Data source and uncertainty
	// ----------------------------------------------------------------------

	protected String A1_data_source_and_uncertainty_flag;

	// ----------------------------------------------------------------------
	// N6–N34 Weather data fields
	// ----------------------------------------------------------------------

	protected Float N6_dry_bulb_temperature;
	/**
	 * Like every `Float` field here, this starts as null, which is distinct from a stored 0.
	 */
	protected Float N7_dew_point_temperature;
	protected Float N8_relative_humidity;
	protected Float N9_atmospheric_station_pressure;
	protected Float N10_extraterrestrial_horizontal_radiation;
	protected Float N11_extraterrestrial_direct_normal_radiation;
	protected Float N12_horizontal_infrared_radiation_intensity;
	protected Float N13_global_horizontal_radiation;
	protected Float N14_direct_normal_radiation;
	protected Float N15_diffuse_horizontal_radiation;
	protected Float N16_global_horizontal_illuminance;
	protected Float N17_direct_normal_illuminance;
	protected Float N18_diffuse_horizontal_illuminance;
	protected Float N19_zenith_luminance;
	/**
	 * N20 has a field here but is not among the columns that `EpwComparisonInput` compares.
	 */
	protected Float N20_wind_direction;
	protected Float N21_wind_speed;
	protected Float N22_total_sky_cover;
	protected Float N23_opaque_sky_cover;
	protected Float N24_visibility;
	protected Float N25_ceiling_height;
	protected Float N26_present_weather_observation;
	/**
	 * Kept as text rather than a number, unlike the neighbouring fields.
	 */
	protected String N27_present_weather_code;
	protected Float N28_precipitable_water;
	protected Float N29_aerosol_optical_depth;
	/**
	 * Snow depth, N30, is one of the compared columns and is reported in ∆cm by
	 * `EpwComparisonCsv`.
	 */
	protected Float N30_snow_depth;
	protected Float N31_days_since_last_snowfall;
	protected Float N32_albedo;
	/**
	 * N33 and N34 together feed the paired precipitation accumulation in the comparison.
	 */
	protected Float N33_liquid_precipitation_depth;
	protected Float N34_liquid_precipitation_quantity;

	/**
	 * Returns 0 when the year was never set, because the field is primitive.
	 */
	public int getN1_year() {
		return N1_year;
	}

	public int getN2_month() {
		return N2_month;
	}

	public int getN3_day() {
		return N3_day;
	}

	public int getN4_hour() {
		return N4_hour;
	}

	public int getN5_minute() {
		return N5_minute;
	}

	public String getA1_data_source_and_uncertainty_flag() {
		return A1_data_source_and_uncertainty_flag;
	}

	/**
	 * Returns the stored object itself, which is null if it was never set. Unboxing a null result
	 * into a `float` throws `NullPointerException`.
	 */
	public Float getN6_dry_bulb_temperature() {
		return N6_dry_bulb_temperature;
	}

	public Float getN7_dew_point_temperature() {
		return N7_dew_point_temperature;
	}

	public Float getN8_relative_humidity() {
		return N8_relative_humidity;
	}

	public Float getN9_atmospheric_station_pressure() {
		return N9_atmospheric_station_pressure;
	}

	public Float getN10_extraterrestrial_horizontal_radiation() {
		return N10_extraterrestrial_horizontal_radiation;
	}

	public Float getN11_extraterrestrial_direct_normal_radiation() {
		return N11_extraterrestrial_direct_normal_radiation;
	}

	public Float getN12_horizontal_infrared_radiation_intensity() {
		return N12_horizontal_infrared_radiation_intensity;
	}

	public Float getN13_global_horizontal_radiation() {
		return N13_global_horizontal_radiation;
	}

	public Float getN14_direct_normal_radiation() {
		return N14_direct_normal_radiation;
	}

	public Float getN15_diffuse_horizontal_radiation() {
		return N15_diffuse_horizontal_radiation;
	}

	public Float getN16_global_horizontal_illuminance() {
		return N16_global_horizontal_illuminance;
	}

	public Float getN17_direct_normal_illuminance() {
		return N17_direct_normal_illuminance;
	}

	public Float getN18_diffuse_horizontal_illuminance() {
		return N18_diffuse_horizontal_illuminance;
	}

	public Float getN19_zenith_luminance() {
		return N19_zenith_luminance;
	}

	/**
	 * Returns null for an unset direction, just like the other `Float` getters.
	 */
	public Float getN20_wind_direction() {
		return N20_wind_direction;
	}

	public Float getN21_wind_speed() {
		return N21_wind_speed;
	}

	public Float getN22_total_sky_cover() {
		return N22_total_sky_cover;
	}

	public Float getN23_opaque_sky_cover() {
		return N23_opaque_sky_cover;
	}

	public Float getN24_visibility() {
		return N24_visibility;
	}

	public Float getN25_ceiling_height() {
		return N25_ceiling_height;
	}

	public Float getN26_present_weather_observation() {
		return N26_present_weather_observation;
	}

	/**
	 * This getter can return null as well as an empty or arbitrary string, since the setter stores
	 * whatever it is given.
	 */
	public String getN27_present_weather_code() {
		return N27_present_weather_code;
	}

	public Float getN28_precipitable_water() {
		return N28_precipitable_water;
	}

	public Float getN29_aerosol_optical_depth() {
		return N29_aerosol_optical_depth;
	}

	public Float getN30_snow_depth() {
		return N30_snow_depth;
	}

	public Float getN31_days_since_last_snowfall() {
		return N31_days_since_last_snowfall;
	}

	public Float getN32_albedo() {
		return N32_albedo;
	}

	public Float getN33_liquid_precipitation_depth() {
		return N33_liquid_precipitation_depth;
	}

	/**
	 * Null here is separate from a parsed NaN. This class stores no NaN unless a caller passes one
	 * in.
	 */
	public Float getN34_liquid_precipitation_quantity() {
		return N34_liquid_precipitation_quantity;
	}

	/**
	 * Stores any int with no range check. Negative or out-of-range values are kept as given.
	 */
	public void setN1_year(int N1_year) {
		this.N1_year = N1_year;
	}

	public void setN2_month(int N2_month) {
		this.N2_month = N2_month;
	}

	public void setN3_day(int N3_day) {
		this.N3_day = N3_day;
	}

	public void setN4_hour(int N4_hour) {
		this.N4_hour = N4_hour;
	}

	/**
	 * No check ties the minute to the hour. Each date field is set on its own.
	 */
	public void setN5_minute(int N5_minute) {
		this.N5_minute = N5_minute;
	}

	public void setA1_data_source_and_uncertainty_flag(String A1_data_source_and_uncertainty_flag) {
		this.A1_data_source_and_uncertainty_flag = A1_data_source_and_uncertainty_flag;
	}

	/**
	 * Accepts null, which clears the value back to unset.
	 */
	public void setN6_dry_bulb_temperature(Float N6_dry_bulb_temperature) {
		this.N6_dry_bulb_temperature = N6_dry_bulb_temperature;
	}

	public void setN7_dew_point_temperature(Float N7_dew_point_temperature) {
		this.N7_dew_point_temperature = N7_dew_point_temperature;
	}

	public void setN8_relative_humidity(Float N8_relative_humidity) {
		this.N8_relative_humidity = N8_relative_humidity;
	}

	public void setN9_atmospheric_station_pressure(Float N9_atmospheric_station_pressure) {
		this.N9_atmospheric_station_pressure = N9_atmospheric_station_pressure;
	}

	public void setN10_extraterrestrial_horizontal_radiation(
			Float N10_extraterrestrial_horizontal_radiation) {
		this.N10_extraterrestrial_horizontal_radiation =
				N10_extraterrestrial_horizontal_radiation;
	}

	public void setN11_extraterrestrial_direct_normal_radiation(
			Float N11_extraterrestrial_direct_normal_radiation) {
		this.N11_extraterrestrial_direct_normal_radiation =
				N11_extraterrestrial_direct_normal_radiation;
	}

	public void setN12_horizontal_infrared_radiation_intensity(
			Float N12_horizontal_infrared_radiation_intensity) {
		this.N12_horizontal_infrared_radiation_intensity =
				N12_horizontal_infrared_radiation_intensity;
	}

	public void setN13_global_horizontal_radiation(Float N13_global_horizontal_radiation) {
		this.N13_global_horizontal_radiation = N13_global_horizontal_radiation;
	}

	public void setN14_direct_normal_radiation(Float N14_direct_normal_radiation) {
		this.N14_direct_normal_radiation = N14_direct_normal_radiation;
	}

	public void setN15_diffuse_horizontal_radiation(Float N15_diffuse_horizontal_radiation) {
		this.N15_diffuse_horizontal_radiation = N15_diffuse_horizontal_radiation;
	}

	public void setN16_global_horizontal_illuminance(Float N16_global_horizontal_illuminance) {
		this.N16_global_horizontal_illuminance = N16_global_horizontal_illuminance;
	}

	public void setN17_direct_normal_illuminance(Float N17_direct_normal_illuminance) {
		this.N17_direct_normal_illuminance = N17_direct_normal_illuminance;
	}

	public void setN18_diffuse_horizontal_illuminance(
			Float N18_diffuse_horizontal_illuminance) {
		this.N18_diffuse_horizontal_illuminance = N18_diffuse_horizontal_illuminance;
	}

	public void setN19_zenith_luminance(Float N19_zenith_luminance) {
		this.N19_zenith_luminance = N19_zenith_luminance;
	}

	public void setN20_wind_direction(Float N20_wind_direction) {
		// The direction is stored as given. No wrap-around into a 0 to 360 range happens here.
		this.N20_wind_direction = N20_wind_direction;
	}

	public void setN21_wind_speed(Float N21_wind_speed) {
		this.N21_wind_speed = N21_wind_speed;
	}

	public void setN22_total_sky_cover(Float N22_total_sky_cover) {
		this.N22_total_sky_cover = N22_total_sky_cover;
	}

	public void setN23_opaque_sky_cover(Float N23_opaque_sky_cover) {
		this.N23_opaque_sky_cover = N23_opaque_sky_cover;
	}

	public void setN24_visibility(Float N24_visibility) {
		this.N24_visibility = N24_visibility;
	}

	public void setN25_ceiling_height(Float N25_ceiling_height) {
		this.N25_ceiling_height = N25_ceiling_height;
	}

	public void setN26_present_weather_observation(
			Float N26_present_weather_observation) {
		this.N26_present_weather_observation = N26_present_weather_observation;
	}

	/**
	 * Stores the reference unchanged. No trimming or padding is applied.
	 */
	public void setN27_present_weather_code(String N27_present_weather_code) {
		this.N27_present_weather_code = N27_present_weather_code;
	}

	public void setN28_precipitable_water(Float N28_precipitable_water) {
		this.N28_precipitable_water = N28_precipitable_water;
	}

	public void setN29_aerosol_optical_depth(Float N29_aerosol_optical_depth) {
		this.N29_aerosol_optical_depth = N29_aerosol_optical_depth;
	}

	public void setN30_snow_depth(Float N30_snow_depth) {
		this.N30_snow_depth = N30_snow_depth;
	}

	public void setN31_days_since_last_snowfall(Float N31_days_since_last_snowfall) {
		this.N31_days_since_last_snowfall = N31_days_since_last_snowfall;
	}

	public void setN32_albedo(Float N32_albedo) {
		this.N32_albedo = N32_albedo;
	}

	/**
	 * A negative depth is stored as given. `EpwComparisonCsv` leaves such values out of its
	 * column-33 averages.
	 */
	public void setN33_liquid_precipitation_depth(Float N33_liquid_precipitation_depth) {
		this.N33_liquid_precipitation_depth = N33_liquid_precipitation_depth;
	}

	/**
	 * Last setter of the record. The fields are independent, so calls can come in any order.
	 */
	public void setN34_liquid_precipitation_quantity(
			Float N34_liquid_precipitation_quantity) {
		this.N34_liquid_precipitation_quantity = N34_liquid_precipitation_quantity;
	}

}
