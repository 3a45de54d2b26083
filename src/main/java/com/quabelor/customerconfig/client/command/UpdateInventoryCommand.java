/*
 * Updates an existing customer inventory record by sending a PATCH with the same five-field JSON
 * body and the same inventory path that registration uses. Fields and log context are fixed at
 * construction. Each callFailFast builds a new XmInventory, serializes it, sends it on the
 * factory's slow client and logs success after execute returns. Failures go to the shared
 * not-found-or-other helper, so no conflict case is told apart here.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateInventoryCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateInventoryCommand.class);
  private static final String ENDPOINT_PATTERN = "inventory";

  private final String customerId;
  private final String region;
  private final String envType;
  private final String customerName;
  private final String envName;
  private final CustomerConfigClientWebClientFactory factory;
  private final LogMessageBuilder logMessageBuilder;

  public UpdateInventoryCommand(
      String customerId,
      String region,
      String envType,
      String customerName,
      String envName,
      CustomerConfigClientWebClientFactory factory) {
    this.customerId = customerId;
    this.region = region;
    this.envType = envType;
    this.customerName = customerName;
    this.envName = envName;
    this.factory = factory;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.PATCH)
        .withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withOrg(customerId)
        .withKeyValue("region", region)
        .withKeyValue("envType", envType)
        .withKeyValue("customerName", customerName)
        .withKeyValue("envName", envName);
  }

  /**
   * Same fixed path as RegisterNewCustomerCommand; only the HTTP method differs between the two.
   */
  static final String endpoint() {
    return ENDPOINT_PATTERN;
  }

  private void callRaw() throws IOException {
    // Built fresh per call from the final fields, so each retry sends the same body.
    XmInventory xmInventory = new XmInventory(customerId, region, envType, customerName, envName);

    HttpClient httpclient = factory.getSlowClient();
    HttpPatch httpRequest = new HttpPatch(factory.getBaseUrl() + endpoint());
    // Auth and the body must both be attached before execute, which sends the request as it stands
    // at that moment.
    factory.applyAuth(httpRequest);

    String payload = OBJECT_WRITER.writeValueAsString(xmInventory);
    HttpEntity stringEntity = new StringEntity(payload, ContentType.APPLICATION_JSON);
    httpRequest.setEntity(stringEntity);
    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);
    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
    try {
      callRaw();
    } catch (IOException | RuntimeException e) {
      // callRaw declares only IOException, so the declared exceptions can only come from this
      // helper. Every IOException and RuntimeException, including serialization failures, passes
      // through it.
      logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
    }
  }

}
