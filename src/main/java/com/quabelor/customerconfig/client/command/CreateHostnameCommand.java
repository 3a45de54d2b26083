/*
 * Registers a target hostname for a customer. callRaw puts the hostname in the path and the
 * customer and target in the query, passes the POST to factory.applyAuth, sends it on the slow
 * client and ignores any body. callFailFast runs it and maps failures: a 409 becomes
 * AlreadyExistsCustomerConfigException, and everything else becomes OtherCustomerConfigException.
 * The log builder is made once in the constructor and serves both the success line and the failure
 * line.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a hostname for a customer with a bodiless POST; the customer and the target travel in
 * the query string.
 */
public class CreateHostnameCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateHostnameCommand.class);
  private static final String ENDPOINT_PATTERN = "hostnames/%s?customerId=%s&targetHostname=%s";

  private final String customerId;
  private final String hostname;
  private final String targetHostname;
  private final CustomerConfigClientWebClientFactory factory;
  private final LogMessageBuilder logMessageBuilder;

  public CreateHostnameCommand(
      String customerId,
      String hostname,
      String targetHostname,
      CustomerConfigClientWebClientFactory factory) {
    this.customerId = customerId;
    this.hostname = hostname;
    this.targetHostname = targetHostname;
    this.factory = factory;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.POST)
        .withQuotedKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withOrg(customerId)
        .withKeyValue("hostname", hostname)
        .withKeyValue("targetHostname", targetHostname);
  }

  /**
   * Arguments are used in a different order from the pattern: hostname fills the path, then
   * customerId and targetHostname fill the query. So ("c1", "h1", "t1") gives
   * "hostnames/h1?customerId=c1&targetHostname=t1" for values that encoding leaves unchanged.
   */
  static final String endpoint(String customerId, String hostname, String targetHostname) {
    return String.format(
        ENDPOINT_PATTERN,
        UrlUtils.encodePathVar(hostname),
        UrlUtils.encodePathVar(customerId),
        UrlUtils.encodePathVar(targetHostname));
  }

  private void callRaw() throws IOException {
    HttpClient httpclient = factory.getSlowClient();
    HttpPost httpRequest = new HttpPost(factory.getBaseUrl() + endpoint(customerId, hostname, targetHostname));
    factory.applyAuth(httpRequest);

    // The returned body is discarded; reaching the next line means the status was below 300.
    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);

    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {
    try {
      callRaw();
    } catch (HttpResponseException e) {
      logException(logMessageBuilder, e, LOGGER);
      if (e.getStatusCode() == HttpStatus.SC_CONFLICT) {
        throw new AlreadyExistsCustomerConfigException(e);
      }
      throw new OtherCustomerConfigException(e);
    } catch (IOException | RuntimeException e) {
      logException(logMessageBuilder, e, LOGGER);
      throw new OtherCustomerConfigException(e);
    }
  }

}
