/*
 * Declares environment-variable, computer-name and working-directory queries plus a directory
 * change.
 */
package hob.cuc;

public interface i_jnisystem {
	public String getEnvironmentValue(String aip_name);

	public String getComputerName();

	public String getCurrentWorkingDirectory();

	public void changeDirectory(String aip_dir);
}
