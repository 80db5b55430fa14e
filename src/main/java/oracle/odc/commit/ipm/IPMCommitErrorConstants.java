/*
 * Error numbers of the imaging commit that the driver raises itself; IPMSystem raises its own
 * numbers in the same ranges (2xxx field values, 3xxx document changes, 4xxx imaging server, 5xxx
 * input agent files).
 */
package oracle.odc.commit.ipm;

public interface IPMCommitErrorConstants {

    /**
     * The profile's stored user name and password could not be loaded.
     */
    public static final int ERR_LOADCREDENTIAL = 4013;

    /**
     * The folder for the page images and the record file of an input agent commit could not be
     * created.
     */
    public static final int ERR_CREATEIMAGEDIR = 5001;
}
