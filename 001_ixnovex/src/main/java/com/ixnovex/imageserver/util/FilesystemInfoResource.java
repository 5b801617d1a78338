/*
 * Restlet resource that answers GET with a plain-text list of the paths that BuildMapService
 * reports as equivalent to the requested file. Each path is given relative to the server root,
 * uses forward slashes and sits on its own line. A request that resolves outside the server root
 * gets 403 Forbidden. Any exception gets 500 with the exception attached. PUT is refused.
 */
package com.ixnovex.imageserver.util;

import com.ixnovex.util.map.BuildMapService;
import com.ixnovex.util.restlet.RestletUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

public class FilesystemInfoResource extends Resource {

	public FilesystemInfoResource( Context context, Request request, Response response )
	{
		super( context, request, response );
	}
	
	public boolean allowPut() {
		return false;
	}
	
	public void handleGet() {
		try {
			final String path = RestletUtil.getPathOf( getRequest() );

			StringBuffer resp = new StringBuffer( "" );
			File targetFile = new File( RestletUtil.getServerRootDirectory(), path );
			// Canonical paths are compared, so a request path such as "../x" resolves to a sibling
			// of the root and is refused.
			if ( !isWithin( RestletUtil.getServerRootDirectory(), targetFile ) ) {
				getResponse().setStatus( Status.CLIENT_ERROR_FORBIDDEN );
				return;
			}
			ArrayList <String> results = BuildMapService.listEquivalents( targetFile.getAbsolutePath());
			for ( String equiv : results ) {
				// Only equivalents under the server root folder are returned; any other
				// match is dropped.
				if ( equiv.indexOf( RestletUtil.getServerRootDirectory().getAbsolutePath() + File.separator ) == 0 ) {
					// Keeps the leading separator: with root /srv/img, "/srv/img/a/b.jpg" becomes
					// "/a/b.jpg".
					equiv = equiv.substring( RestletUtil.getServerRootDirectory().getAbsolutePath().length() );
					// The regex "\\\\" matches one backslash, so "\a\b.jpg" becomes "/a/b.jpg".
					equiv = equiv.replaceAll( "\\\\", "/" );
					resp.append ( equiv + "\n");
				}
			}

			System.out.println( "Got files: " + resp );
			getResponse().setEntity( resp.toString(), MediaType.TEXT_PLAIN );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			getResponse().setStatus( Status.SERVER_ERROR_INTERNAL, e );
		}
	}

	private static boolean isWithin( File base, File file ) throws IOException {
		final File canonicalBase = base.getCanonicalFile();
		// Walks up from the file itself through each parent until it reaches null, so the base
		// directory itself also counts as within.
		for ( File f = file.getCanonicalFile(); f != null; f = f.getParentFile() ) {
			if ( f.equals( canonicalBase ) )
				return true;
		}
		return false;
	}



}
