/*
 * Removes the link between a customer and its instance with a DELETE on
 * customer/{customerId}/instance, the same path GetCustomerInstanceCommand reads when no hostname
 * is given. Failures are logged with the status code when there is one, then wrapped, with no
 * status singled out.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unmaps a customer from its instance. Every failure, a 404 included, becomes
 * OtherCustomerConfigException.
 */
public class DeleteCustomerToInstanceMappingCommand extends AbstractCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteCustomerToInstanceMappingCommand.class);
  private static final String ENDPOINT_PATTERN = "customer/%s/instance";

  private final String customerId;
  private final CustomerConfigClientWebClientFactory factory;
  private final LogMessageBuilder logMessageBuilder;

  public DeleteCustomerToInstanceMappingCommand(String customerId, CustomerConfigClientWebClientFactory factory) {
    this.customerId = customerId;
    this.factory = factory;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.DELETE)
        .withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
        .withOrg(customerId);
  }

  /**
   * For an id that encoding leaves unchanged, "c1" gives "customer/c1/instance".
   */
  static final String endpoint(String customerId) {
    return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(customerId));
  }

  private void callRaw() throws IOException {
    // Unlike the inventory and hostname writes, this uses the factory's regular client rather than
    // the slow one.
    HttpClient httpclient = factory.getClient();
    HttpDelete httpRequest = new HttpDelete(factory.getBaseUrl() + endpoint(customerId));
    factory.applyAuth(httpRequest);

    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);

    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws OtherCustomerConfigException {
    try {
      callRaw();
    } catch (IOException | RuntimeException e) {
      logException(logMessageBuilder, e, LOGGER);
      throw new OtherCustomerConfigException(e);
    }
  }

}
