/*
 * Sends an authenticated HTTP PUT with no request body that associates a customer with an instance
 * of a given environment type. The constructor fixes all inputs and builds the log context once,
 * so every call reuses the same fields. callFailFast runs callRaw and hands any IOException or
 * RuntimeException to the inherited helper, and success is logged only after execute returns.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCustomerToInstanceCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(MapCustomerToInstanceCommand.class);
  /**
   * Holds three %s slots, filled in order by endpoint with customerId, envType and instance. The
   * log context records this raw pattern, not the filled path.
   */
  private static final String ENDPOINT_PATTERN = "customer/%s/instance/%s/%s";

  private final String customerId;
  private final String envType;
  private final String instance;
  private final CustomerConfigClientWebClientFactory factory;
  private final LogMessageBuilder logMessageBuilder;

  public MapCustomerToInstanceCommand(
      String customerId,
      String envType,
      String instance,
      CustomerConfigClientWebClientFactory factory) {
    this.customerId = customerId;
    this.envType = envType;
    this.instance = instance;
    this.factory = factory;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.PUT)
        .withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withOrg(customerId)
        .withKeyValue("envType", envType)
        .withKeyValue("instance", instance);
  }

  /**
   * Each argument passes through UrlUtils.encodePathVar before substitution, so (x, y, z) ends up
   * as customer/{x}/instance/{y}/{z}, with each slot holding the encoded form.
   */
  static final String endpoint(String customerId, String envType, String instance) {
    return String.format(
        ENDPOINT_PATTERN,
        UrlUtils.encodePathVar(customerId),
        UrlUtils.encodePathVar(envType),
        UrlUtils.encodePathVar(instance));
  }

  private void callRaw() throws IOException {
    HttpClient httpclient = factory.getClient();
    // The path has no leading slash, so any separator must come from the base URL.
    HttpPut httpRequest = new HttpPut(factory.getBaseUrl() + endpoint(customerId, envType, instance));
    // Auth has to be applied before execute, because anything added to the request afterwards
    // would not be sent.
    factory.applyAuth(httpRequest);

    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);

    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
    try {
      callRaw();
    } catch (IOException | RuntimeException e) {
      // callRaw declares only IOException, so the declared NotFound and Other exceptions can only
      // originate in this helper. If the helper returns normally, the method returns too.
      logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
    }
  }

}
