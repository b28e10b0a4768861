package fenravo.solarqc.timezone;

/** Selected donor data for one clock month. */
public record DonorMonth(Integer year, String basis) {}
