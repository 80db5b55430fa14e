/*
 * Implements ProcessManager on Windows by running taskkill and wmic from the system directory. The
 * constructor fixes the command paths, defaulting to C:\Windows unless SYSTEMROOT is set. The
 * query methods wait up to ten seconds, then read both output streams. They throw IOException when
 * a command times out or its output cannot be interpreted, rather than guessing an answer.
 */
package oracle.capture.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WindowsProcess implements ProcessManager{
    
    private String systemRoot = "C:"+File.separator+"Windows";
    private String taskkill_path = systemRoot+File.separator+"System32"+File.separator;
    private String wmic_path = taskkill_path+"wbem"+File.separator;
    
    public WindowsProcess(){
        // String.valueOf turns an unset variable into the text "null", so this branch runs only
        // when SYSTEMROOT is set.
        if (!String.valueOf(System.getenv("SYSTEMROOT")).equals("null")){
            System.out.println("System.getenv(\"SYSTEMROOT\") = " + System.getenv("SYSTEMROOT"));
            taskkill_path = System.getenv("SYSTEMROOT")+File.separator+"System32"+File.separator;        
            wmic_path = taskkill_path + "wbem" + File.separator;
        }
        System.out.println("taskkill_path = " + taskkill_path);
        System.out.println("wmic_path = " + wmic_path);
    }
    
    @Override
    public boolean kill(long pid) throws InterruptedException, IOException{        
	// /f forces termination; the result comes from taskkill's exit status.
	String cmd = taskkill_path + "taskkill /f /pid " + pid;
        Process exec = Runtime.getRuntime().exec(cmd);
        int exitValue = 0;
        if (exec.waitFor(10, TimeUnit.SECONDS)){
            exitValue = exec.exitValue();
        }
        return ( (exitValue == 0) );
    }
     
    @Override
    public boolean isRunning(long pid) throws IOException, InterruptedException {
        // Non-positive PIDs count as absent without running wmic.
        if (pid <= 0){
            return false;
        }
        String cmd = wmic_path + "wmic process where (processid="+pid+") get processid";
        Process exec = Runtime.getRuntime().exec(cmd);
        exec.getOutputStream().close();
        if (!exec.waitFor(10, TimeUnit.SECONDS)){
            // The stuck command is killed before the timeout is reported.
            exec.destroyForcibly();
            throw new IOException("Timed out checking whether Windows process " + pid + " is running");
        }

        List<String> output = readLines(exec.getInputStream());
        List<String> error = readLines(exec.getErrorStream());

        // A ProcessId heading line fails to parse and is skipped; only a line equal to the PID
        // counts.
        if (containsProcessId(output, pid)){
            return true;
        }

        // The no-instance message may come on either stream, so both are checked; any other output
        // raises an error instead of returning false.
        if (containsNoInstance(output) || containsNoInstance(error)){
            return false;
        }

        throw new IOException("Unable to determine whether Windows process " + pid
                + " is running; exit=" + exec.exitValue() + ", stdout=" + output
                + ", stderr=" + error);
    }
    
    @Override
    public long getParentPID(long pid) throws InterruptedException, IOException {
        if (pid <= 0){
            throw new IOException("Invalid Windows process ID: " + pid);
        }

        String cmd = wmic_path + "wmic process where (processid="+pid+") get parentprocessid";
        Process exec = Runtime.getRuntime().exec(cmd);
        exec.getOutputStream().close();
        if (!exec.waitFor(10, TimeUnit.SECONDS)){
            exec.destroyForcibly();
            throw new IOException("Timed out obtaining parent PID for Windows process " + pid);
        }

        List<String> output = readLines(exec.getInputStream());
        List<String> error = readLines(exec.getErrorStream());
        // The first numeric line is taken as the parent PID; the heading and other text fail to
        // parse and are skipped.
        for (String line : output){
            try{
                return Long.parseLong(line.trim());
            }
            catch (NumberFormatException ex){
            }
        }

        throw new IOException("Unable to determine parent PID for Windows process "
                + pid + "; exit=" + exec.exitValue() + ", stdout=" + output
                + ", stderr=" + error);
    }

    private List<String> readLines(InputStream stream) throws IOException{
        List<String> lines = new ArrayList<>();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(stream));){
            String line;
            while ((line = input.readLine()) != null){
                // Blank lines are dropped and the others trimmed, so the numeric and startsWith
                // checks see bare text.
                if (!line.trim().isEmpty()){
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    private boolean containsProcessId(List<String> lines, long pid){
        for (String line : lines){
            try{
                if (Long.parseLong(line) == pid){
                    return true;
                }
            }
            catch (NumberFormatException ex){
            }
        }
        return false;
    }

    private boolean containsNoInstance(List<String> lines){
        for (String line : lines){
            if (line.startsWith("No Instance(s) Available.")){
                return true;
            }
        }
        return false;
    }

}
