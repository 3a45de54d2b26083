/*
 * Deregisters a hostname with a DELETE on hostnames/{hostname}, after factory.applyAuth. Unlike
 * the other commands here, it builds its log builder fresh on each call and has no separate
 * callRaw. call builds and sends the request itself, and on any IOException or RuntimeException
 * hands over to the shared helper, which turns a 404 into NotFoundCustomerConfigException and
 * anything else into OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deregisters a hostname, on the slow client like the other hostname writes.
 */
public class DeleteHostnameCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteHostnameCommand.class);
  private static final String ENDPOINT_PATTERN = "hostnames/%s";

  private final String hostname;
  private final CustomerConfigClientWebClientFactory factory;

  public DeleteHostnameCommand(String hostname, CustomerConfigClientWebClientFactory factory) {
    this.hostname = hostname;
    this.factory = factory;
  }

  static final String endpoint(String hostname) {
    return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(hostname));
  }

  public void call() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
    // Built inside call, so repeated calls on one instance each log from a fresh builder.
    LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.DELETE)
        .withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withKeyValue("hostname", hostname);

    HttpClient httpclient = factory.getSlowClient();
    HttpDelete httpRequest = new HttpDelete(factory.getBaseUrl() + endpoint(hostname));
    factory.applyAuth(httpRequest);

    try {
      httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);
      logSuccess(logMessageBuilder, LOGGER);
    } catch (IOException | RuntimeException e) {
      // The helper always throws, so call returns normally only after a status below 300.
      logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
    }
  }

}
