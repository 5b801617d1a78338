package com.ixnovex.services.remote.auth;

/**
 * The account of a remote service: registered through pages of a sign-in dialog.
 */
public interface RemoteAuth {

    /** Whether an account is registered. */
    public boolean isAuthorized();

    /** Whether the service accepts the registered account. */
    public boolean testAccess();

    /** Take the value entered on the current page of the sign-in dialog. */
    public boolean register(String key);

    /** The pages of the sign-in dialog, as &lt;pages&gt; of WebService.getPageXML. */
    public String getAuthXML();

    /** Forget the account; entireGroup deletes the service's folder instead of archiving it. */
    public boolean remove(boolean entireGroup);

}
