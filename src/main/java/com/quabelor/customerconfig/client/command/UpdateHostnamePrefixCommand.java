/*
 * Changes the prefix recorded for a hostname by sending an authenticated PUT whose two arguments
 * travel in the query string rather than the path. Unlike the other commands here, the log context
 * is built inside call on every invocation, and exception mapping is done inline. A 409 maps to
 * AlreadyExistsCustomerConfigException, a 404 to NotFoundCustomerConfigException, and every other
 * failure to OtherCustomerConfigException. Each call fetches the factory's slow client, builds and
 * authenticates the request, then executes it.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateHostnamePrefixCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateHostnamePrefixCommand.class);
  /**
   * Holds two %s slots, hostname then newHostnamePrefix, both placed in query parameters rather
   * than path segments.
   */
  private static final String ENDPOINT_PATTERN = "hostname-prefix?hostname=%s&newHostnamePrefix=%s";

  private final String hostname;
  private final String hostnamePrefix;
  private final CustomerConfigClientWebClientFactory factory;

  public UpdateHostnamePrefixCommand(
      String hostname,
      String hostnamePrefix,
      CustomerConfigClientWebClientFactory factory) {
    this.hostname = hostname;
    this.hostnamePrefix = hostnamePrefix;
    this.factory = factory;
  }

  /**
   * Both values pass through UrlUtils.encodePathVar before insertion, so the query string carries
   * their encoded forms.
   */
  static final String endpoint(String hostname, String newHostnamePrefix) {
    return String.format(
        ENDPOINT_PATTERN,
        UrlUtils.encodePathVar(hostname),
        UrlUtils.encodePathVar(newHostnamePrefix));
  }

  public void call()
      throws AlreadyExistsCustomerConfigException, NotFoundCustomerConfigException, OtherCustomerConfigException {

    LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.PUT)
        .withQuotedKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withKeyValue("hostname", hostname)
        .withKeyValue("hostnamePrefix", hostnamePrefix);

    // These three steps sit outside the try. A failure here, such as an IllegalArgumentException
    // from HttpPut on a malformed URI, propagates unwrapped and is never logged.
    HttpClient httpclient = factory.getSlowClient();
    HttpPut httpRequest = new HttpPut(factory.getBaseUrl() + endpoint(hostname, hostnamePrefix));
    factory.applyAuth(httpRequest);

    try {
      httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);
      logSuccess(logMessageBuilder, LOGGER);
    } catch (IOException | RuntimeException e) {
      logException(logMessageBuilder, e, LOGGER);
      // Status checks apply only to HttpResponseException; other IOExceptions and unchecked errors
      // go straight to the final throw. For example, 409 gives AlreadyExists, 404 gives NotFound
      // and 500 gives Other.
      if (e instanceof HttpResponseException) {
        HttpResponseException statusCodeException = (HttpResponseException) e;
        if (statusCodeException.getStatusCode() == HttpStatus.SC_CONFLICT) {
          throw new AlreadyExistsCustomerConfigException(e);
        } else if (statusCodeException.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
          throw new NotFoundCustomerConfigException(e);
        }
      }
      throw new OtherCustomerConfigException(e);
    }
  }

}
