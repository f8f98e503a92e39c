import com.syveto.tftpd.TftpDaemon;

public class tftpd 
{
    
   /**
     *
     * tftpd command line options:<p>
     *
     *
     *
     * <b>--timeout=DOUBLE</b> set the retry timeout for packets in seconds
     *
     * <b>--retries=INTEGER</b> set the number of times packets should get sent/retried
     *
     * <b>--help</b> shows usage text
     *
     * <b>--version</b> shows version text
     *
     *
     */
    
    public static void main(String[] args) {

        // process command line options
        TftpDaemon.main(args);
    }

}
