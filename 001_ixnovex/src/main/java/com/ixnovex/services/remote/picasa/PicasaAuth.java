/*
 * Stores and clears Picasa sign-in details in user preferences and reports whether an account is
 * set up. Registration takes two steps: getAuthXML describes an email page and then a password
 * page, and register works out which step each submitted value belongs to from what is already
 * stored. remove clears the shared service and the stored credentials, then resets and removes the
 * local Picasa store.
 */
package com.ixnovex.services.remote.picasa;

import com.google.gdata.client.photos.PicasawebService;
import com.ixnovex.photostore.PhotoStore;
import com.ixnovex.photostore.PhotoStoreFactory;
import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.auth.RemoteAuth;
import com.ixnovex.util.pref.LCPreferences;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class PicasaAuth implements RemoteAuth {
  
  public PicasaAuth() {   
  }

  public boolean isAuthorized() {
    // Only the email is checked, so a registration that stopped before the password step still
    // counts as authorized.
    if ( !LCPreferences.get( "picasa.email", "" ).equals( "" ) )
      return true;
    return false;
  }
  
  public boolean testAccess() {
      try {
        // Success only means that signing in threw no exception; the service is dropped
        // afterwards.
        PicasawebService myService = new PicasawebService(PicasaConstants.PICASA_CONAME);
        myService.setUserCredentials(LCPreferences.get( "picasa.email", "" ),
            LCPreferences.getEncrypted( "picasa.password", "" ));
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
  }
  
  public boolean register(String key) {
      try {
        // A stored password means an earlier registration finished, so both values are cleared and
        // this call starts again as the email step.
        if ( !LCPreferences.getEncrypted( "picasa.password", "" ).equals( "" ) ) {
          LCPreferences.remove( "picasa.email" );
          LCPreferences.remove( "picasa.password" );
        }
        // With no email stored, the key is the email; otherwise it is the password and completes
        // registration.
        if ( LCPreferences.get( "picasa.email", "" ).equals( "" ) )
          LCPreferences.put( "picasa.email", key.trim() );
        else
          LCPreferences.putEncrypted( "picasa.password", key.trim() );
        return true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
  }
  
  public String getAuthXML() {
    String text1 = "Please enter your Picasa email in the box to the left, and press 'Go' to continue.";
    String text2 = "Please enter your Picasa password in the box to the left, and press 'Go' to complete the registration process.";
    return "<pages>"+
    WebService.getPageXML(1,text1,null,"Email:",null)+
    WebService.getPageXML(2,text2,null,"Password:",null)+
    "</pages>";
  }
  
  public boolean name( String newName ) {
    return false;
  }
  
  public boolean remove(boolean entireGroup) {
      try {
        // Clearing the shared service makes the next getService sign in with whatever credentials
        // are stored then.
        PicasaPhotoStore.service = null;
        LCPreferences.remove( "picasa.email" );        
        LCPreferences.remove( "picasa.password" );        
      } catch (IOException e) { 
        System.out.println("Couldn't remove Picasa from user preferences: "+e.getMessage());
      }
      PhotoStore store = PhotoStoreFactory.getInstance(PicasaConstants.SERVICE_NAME.toLowerCase());
      ((PicasaPhotoStore)store).albums   = new CopyOnWriteArrayList();
      if ( store.remove(entireGroup) )
        return true;
      return false;
  }
  
}
