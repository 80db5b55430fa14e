/*
 * Implements ProcessManager on Linux by running kill and ps as external commands and waiting up to
 * five seconds for each.
 */
package oracle.capture.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class LinuxProcess implements ProcessManager{

    @Override
    public boolean kill(long pid) throws InterruptedException, IOException {
        // The target cannot catch signal 9; the result comes from the command's exit status.
        String cmd = "kill -9 " + pid;
        Process exec = Runtime.getRuntime().exec(cmd);
        int exitValue = 0;
        if (exec.waitFor(5, TimeUnit.SECONDS)){
            exitValue = exec.exitValue();
        }
        return ( (exitValue == 0) );
    }

    @Override
    public boolean isRunning(long pid) throws IOException, InterruptedException {        
        // With "pid=", ps prints no heading and only the PID, or nothing when the process is
        // absent, so an empty first line means not running.
        String cmd = "ps -o pid= -p "+pid;
        Process exec = Runtime.getRuntime().exec(cmd);     
        if (exec.waitFor(5, TimeUnit.SECONDS)){
            try ( BufferedReader input
                    = new BufferedReader(new InputStreamReader(exec.getInputStream()));){
                String line;
                if ((line = input.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()){
                        return false;
                    }
                    try{
                        long thispid = Long.parseLong(line.trim());
                        // Comparing with the requested PID makes any other output count as not
                        // running.
                        return (thispid == pid);
                    }
                    catch (NumberFormatException ex){
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public long getParentPID(long pid) throws InterruptedException, IOException {
        long parentId = -1;
        // Prints only the parent PID; -1 is returned if ps does not finish in time or prints
        // nothing.
        String cmd = "ps -o ppid= -p "+pid;
        Process exec = Runtime.getRuntime().exec(cmd);     
        if (exec.waitFor(5, TimeUnit.SECONDS)){
            try ( BufferedReader input= new BufferedReader(new InputStreamReader(exec.getInputStream()));){
                String line;
                if ((line = input.readLine()) != null) {
                    // Non-numeric output throws NumberFormatException out of this method.
                    parentId = Long.parseLong(line.trim());
                }
            }
        }
        return parentId;
    }
    
}
