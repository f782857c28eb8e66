/*
 * Reports disk read and write counters on Linux for the block device that holds a given file, by
 * running shell tools and parsing their text output. The constructor finds the device once with df
 * and stores a short device name. Each read or write query then reruns vmstat -d through the
 * shared ProcessBuilder and scans for the row starting with that name. Every query starts a fresh
 * process, so values are live and nothing is cached. Queries return 0 when no device name was
 * found or no row matches.
 */
package xtc.server.sam.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import xtc.server.sam.UniqueObject;

public class LinuxDeviceMXImpl implements DeviceMXBean, UniqueObject
{
    private String deviceName;
    /**
     * Reused for every counter query; each ProcessBuilder.start call launches a new vmstat
     * process.
     */
    private ProcessBuilder pb;
    
    public LinuxDeviceMXImpl(String fileName)
    {
        this.pb = new ProcessBuilder("vmstat", "-d");
        this.deviceName = getDeviceName(fileName);
    }

    /**
     * Runs df on the directory that would contain the file and reads the device from the second
     * output line, since the first is df's header. The line is split on slashes, spaces and tabs,
     * the first token is dropped and the next is cut to three characters. For a line beginning
     * /dev/sda1 the tokens are dev and sda1, giving sda. Returns null when df prints nothing or
     * fails to start.
     */
    private String getDeviceName(String fileName)
	{
        try {
                // The timestamped File is not created here; it only serves to resolve an absolute
                // parent directory for df, even when fileName itself does not exist yet.
                File tmp = new File(fileName + "." + System.nanoTime());
                ProcessBuilder pb = new ProcessBuilder("df", tmp.getAbsoluteFile().getParentFile().getAbsolutePath());
                Process p = pb.start();
                InputStream is = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line = br.readLine();
                String ret = null;
                if(line != null)
                    {
                        line = br.readLine();
                        StringTokenizer st = new StringTokenizer(line, "/ \t");
                        st.nextToken();
                        ret = st.nextToken().substring(0,3);
                    }
                tmp.delete();
                return ret;
            }
        catch(IOException e)
            {
                e.printStackTrace();
                return null;
            }
    }

    public long getDeviceReadCnt()
	{
        try {
            Process p = pb.start();
            InputStream is = p.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line = "";
                while((line = br.readLine()) != null)
                    {
                        // This is a prefix match, so for a three-character name like sda the first
                        // row starting with it is used. A null name skips every row and yields 0.
                        if(deviceName != null && line.startsWith(deviceName))
                            {
                                StringTokenizer st = new StringTokenizer(line);
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();
                                // Three fields are skipped after the device name, so the fourth
                                // field of the matching row is returned.
                                return Long.parseLong(st.nextToken());
                            }
                    }
                return 0L;
            }
        catch(IOException e)
            {
                e.printStackTrace();
                return 0L;
            }
	}

    public long getDeviceWriteCnt()
	{
        try {
            Process p = pb.start();
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line = "";
            while((line = br.readLine()) != null)
                {
                    if(deviceName != null && line.startsWith(deviceName))
                        {
                            StringTokenizer st = new StringTokenizer(line);
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            st.nextToken();
                            // Seven fields are skipped after the device name, so the eighth field
                            // of the matching row is returned.
                            return Long.parseLong(st.nextToken());
                        }
                }
            return 0L;
        }
        catch(IOException e)
            {
                e.printStackTrace();
                return 0L;
            }

	}

    /**
     * Returns the device name found at construction, or null when none was found.
     */
    public String getUniqueName()
    {
        return deviceName;
    }
}
