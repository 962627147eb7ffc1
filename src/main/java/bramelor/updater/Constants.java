/*
 * Holds folder paths relative to a JBoss installation, each built by appending to an earlier one,
 * so changing a base such as RELATIVE_DEFAULT_FOLDER moves every path under it; Main resolves them
 * against the JBoss folder.
 */
package bramelor.updater;

public class Constants {

	public static final String RELATIVE_DEFAULT_FOLDER = "/server/default";
	public static final String RELATIVE_SERVER_LIB_FOLDER = RELATIVE_DEFAULT_FOLDER + "/lib";
	public static final String RELATIVE_DEPLOY_FOLDER = RELATIVE_DEFAULT_FOLDER + "/deploy";
	public static final String RELATIVE_ROOT_FOLDER = RELATIVE_DEPLOY_FOLDER + "/jbossweb-tomcat55.sar/ROOT.war";
	public static final String RELATIVE_DYNA_FOLDER = RELATIVE_ROOT_FOLDER + "/dyna";
	public static final String RELATIVE_REPLICATOR_FOLDER = RELATIVE_ROOT_FOLDER + "/replicator";
	public static final String RELATIVE_UPDATER_FOLDER = RELATIVE_ROOT_FOLDER + "/updater";
	public static final String RELATIVE_DYNA_BIN_FOLDER = RELATIVE_DYNA_FOLDER + "/bin";
	public static final String RELATIVE_REPLICATOR_LIB_FOLDER = RELATIVE_REPLICATOR_FOLDER + "/lib";
}
