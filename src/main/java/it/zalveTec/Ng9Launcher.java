/*
 * Program entry point: it initializes the ConnectionsManager, opens an SWT Display, builds the
 * configurator on that display and disposes the display once the constructor returns.
 */
package it.zalveTec;

import com.lordetra.log5j.Logger;

import it.zalveTec.utils.ConnectionsManager;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;

public class Ng9Launcher {

	private static final Logger log = Logger.getLogger();
	
    public static void main( String[] args ) throws IOException, InterruptedException {
    	try {
    		ConnectionsManager.init();
        	Display display = new Display();
            new Ng9Configurator( display );
            display.dispose();
    	} catch(IOException e) {
    		log.error(e);
    		throw e;
    	} catch(Throwable e) {
    		log.error(e);
    		throw new IOException(e);
    	}
    }
    
    
    
}
