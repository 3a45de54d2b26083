/*
 * Registers a new customer inventory record by POSTing a JSON body built from five descriptive
 * fields to a fixed inventory path. Construction stores the fields and the log context. Each
 * callFailFast builds a fresh XmInventory, serializes it with the inherited writer, sends it on
 * the factory's slow client and logs success only after execute returns. Failures are mapped
 * locally instead of through the shared helper: an HTTP 409 becomes
 * AlreadyExistsCustomerConfigException and everything else becomes OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterNewCustomerCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(RegisterNewCustomerCommand.class);
  private static final String ENDPOINT_PATTERN = "inventory";

  private final String customerId;
  private final String region;
  private final String envType;
  private final String customerName;
  private final String envName;
  private final CustomerConfigClientWebClientFactory factory;
  private final LogMessageBuilder logMessageBuilder;

  public RegisterNewCustomerCommand(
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
        .withAction(LogMessageBuilder.Action.POST)
        .withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withOrg(customerId)
        .withKeyValue("region", region)
        .withKeyValue("envType", envType)
        .withKeyValue("customerName", customerName)
        .withKeyValue("envName", envName);
  }

  /**
   * Takes no arguments because nothing is substituted, so every call posts to the same path.
   */
  static final String endpoint() {
    return ENDPOINT_PATTERN;
  }

  private void callRaw() throws IOException {
    // Built per call from the final fields, so repeated calls send identical payloads.
    XmInventory xmInventory = new XmInventory(customerId, region, envType, customerName, envName);

    HttpClient httpclient = factory.getSlowClient();
    HttpPost httpRequest = new HttpPost(factory.getBaseUrl() + endpoint());
    factory.applyAuth(httpRequest);

    // Serialization runs inside callRaw, so an IOException from the writer reaches the same catch
    // blocks as network failures.
    String payload = OBJECT_WRITER.writeValueAsString(xmInventory);
    HttpEntity stringEntity = new StringEntity(payload, ContentType.APPLICATION_JSON);
    httpRequest.setEntity(stringEntity);

    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);

    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {
    try {
      callRaw();
    } catch (HttpResponseException e) {
      logException(logMessageBuilder, e, LOGGER);
      int status = e.getStatusCode();
      // Only 409 is singled out. A 404 or any other status falls through to
      // OtherCustomerConfigException, unlike the commands that use logThenThrowNotFoundOrOther.
      if (status == HttpStatus.SC_CONFLICT) {
        throw new AlreadyExistsCustomerConfigException(e);
      }
      throw new OtherCustomerConfigException(e);
    } catch (IOException | RuntimeException e) {
      logException(logMessageBuilder, e, LOGGER);
      throw new OtherCustomerConfigException(e);
    }
  }

}
