/*
 * Forwards a user's bug report to a fixed HTTP endpoint. The request's email and description go
 * into a multipart form, along with the current log file and, if present, the rotated ".0" log.
 * The form is posted with a 5-second connect timeout. An error status from the report server is
 * re-thrown as a ResourceException carrying that same status. Success is answered with 204. Any
 * other failure becomes a 500.
 */
package com.ixnovex.imageserver;

import com.ixnovex.platform.Platform;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.annotation.Required;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;

public final class BugReportResource extends Resource {

    /**
     * Milliseconds allowed for opening the connection. It is applied only through
     * setConnectionTimeout, so it does not limit how long the server takes to reply.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    private static final String POST_URL =
        "http://reports.example/cgi-bin/bug_report.cgi";

    public static final class BugDTO extends DTO {

        @Required
        public String email;

        @Required
        public String description;

        public BugDTO(Request request) throws ResourceException {
            super(request);
        }
    }

    public BugReportResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public boolean allowGet() {
        return false;
    }

    @Override
    public boolean allowPost() {
        return true;
    }

    @Override
    public void acceptRepresentation(Representation rep)
        throws ResourceException
    {
        try {

            BugDTO dto = new BugDTO(getRequest());

            File logFile = Platform.getPlatform().getLogFile();
            File logFile0 = new File(logFile.getAbsolutePath() + ".0");
            // There are three fixed parts, plus one more when the rotated log exists. For example,
            // with the ".0" file present numParts is 4 and index 3 holds that file.
            int numParts = 3 + (logFile0.exists() ? 1 : 0);
            Part[] parts = new Part[numParts];

            parts[0] = new StringPart("email", dto.email);
            parts[1] = new StringPart("description", dto.description);
            parts[2] = new FilePart(
                "log", logFile, "text/plain", StringPart.DEFAULT_CHARSET
            );
            if (numParts == 4) {
                parts[3] = new FilePart(
                    "log0", logFile0, "text/plain", StringPart.DEFAULT_CHARSET
                );
            }

            PostMethod post = new PostMethod(POST_URL);
            try {
                // The client sends the headers first and waits for a 100 Continue before uploading
                // the log files. A server that rejects the request early therefore never receives
                // the body.
                post.getParams().setBooleanParameter(
                    HttpMethodParams.USE_EXPECT_CONTINUE, true
                );
                post.setRequestEntity(
                    new MultipartRequestEntity(parts, post.getParams())
                );

                HttpClient client = new HttpClient();

                HttpConnectionManagerParams managerParams =
                    client.getHttpConnectionManager().getParams();
                managerParams.setConnectionTimeout(CONNECTION_TIMEOUT);

                int statusCode = client.executeMethod(post);
                // Reads and discards the body so the response is fully consumed before the finally
                // block releases the connection.
                post.getResponseBodyAsString();

                Status status = Status.valueOf(statusCode);

                // Status.valueOf maps the numeric code, and isError is true for 4xx and 5xx codes.
                // For example, a 404 reaches the caller as a 404 ResourceException.
                if (status.isError()) {
                    // Turn the HTTP status-code into a resource exception:
                    throw new ResourceException(status);
                }
                getResponse().setStatus(Status.SUCCESS_NO_CONTENT);

            }
            finally {
                // Release the connection.
                post.releaseConnection();
            }

        }
        catch (ResourceException e) {
            // Re-thrown unchanged so the status set above is kept. Otherwise the Throwable clause
            // below would wrap it as a 500.
            throw e;
        }
        catch (Throwable t) {
            // Map all other errors to a ResourceException.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, t);
        }
    }
}
