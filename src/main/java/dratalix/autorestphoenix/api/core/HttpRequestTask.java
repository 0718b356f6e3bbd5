/*
 * Wraps one GET request so it can be run on any thread, sends it at most once, and keeps the
 * response or the exception for later reading.
 */
package dratalix.autorestphoenix.api.core;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ResultReader;

/**
 * Runs a GET request at most once and keeps its response or error.
 */
public class HttpRequestTask implements Runnable {
  protected final AbstractSession executor;
  protected final ResultReader properties;
  protected final HttpGet request;
  protected final ResponseFormat handler;

  protected ApiResponse response;
  protected Exception error;
  protected volatile boolean done;

  public HttpRequestTask(AbstractSession executor, ResultReader properties, HttpGet request, ResponseFormat handler) {
    this.executor = executor;
    this.properties = properties;
    this.request = request;
    this.handler = handler;
    this.done = false;
    this.response = null;
    this.error = null;
  }

  protected HttpRequestTask(AbstractSession executor, ResultReader properties) {
    this.executor = executor;
    this.properties = properties;
    this.request = null;
    this.handler = null;
    this.done = false;
    this.response = null;
    this.error = null;
  }

  @Override
  public void run() {
    // This check without the lock lets repeat calls return early; execute() checks again under the
    // lock, so two racing threads still send only one request.
    if (!done) {
      execute();
    }
  }

  protected synchronized void execute() {
    if (done) {
      return;
    }

    try {
      // When the reader is closed no request is sent, yet done is still set and response stays
      // null.
      if (!properties.isClosed()) {
        response = executor.executeGet(request, handler, "");
      }
    }
    catch (Exception e) {
      // Failures are stored rather than thrown, so callers read them through getError().
      this.error = e;
    }

    this.done = true;
  }

  public URI getUri() {
    return request.getURI();
  }

  public ApiResponse getResponse() {
    return response;
  }

  public Exception getError() {
    return error;
  }
}
