package fenravo.functions.solar;

/**
 * Enum to specify the method for the diffuse irradiation prediction.
 */
@Deprecated
public enum DiffuseIrradiationModel {
    /**
     * Ridley, Boland and Lauret (2010) diffuse fraction model.
     */
    Ridley_Boland_Lauret_2010,

    /**
     * Engerer (2015) diffuse fraction model.
     */
    Engerer_2015,

    /**
     * Paulescu and Blaga (2019) diffuse fraction model.
     */
    Paulescu_Blaga_2019
}
