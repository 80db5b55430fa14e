/*
 * Declares how callers kill, probe and find the parent of a process by PID.
 */
package oracle.capture.process;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public interface ProcessManager {
    public boolean kill(long pid) throws InterruptedException, IOException;
    public boolean isRunning(long pid) throws IOException, InterruptedException;
    default public long getPID(){
        // The part before '@' in the runtime name is parsed as the PID; -1 is returned when there
        // is no '@'.
        String s = ManagementFactory.getRuntimeMXBean().getName();
        int index = s.indexOf((int)'@');
        try{
            if (index>-1)
                return Long.parseLong(s.substring(0, index));
        }catch (NumberFormatException e){}
        return index;
    }
    public long getParentPID(long pid) throws InterruptedException, IOException;
}
