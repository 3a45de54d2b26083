/*
 * Deletes selected config keys of one customer. The inherited path gets one key=... query
 * parameter per key, and the DELETE goes through factory.applyAuth and out on the regular client.
 * callFailFast maps failures through the shared helper: a 404 becomes
 * NotFoundCustomerConfigException and the rest become OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the given config keys from one customer; each key travels as its own "key" query
 * parameter.
 */
public class DeleteKeysForCustomerCommand extends AbstractEffectiveCustomerConfigsCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteKeysForCustomerCommand.class);

  /**
   * Kept by reference. The URL is built from it at call time, but keySize was counted in the
   * constructor, so changes to the collection between construction and call show in the request
   * and not in the logged size.
   */
  private final Collection<String> keys;
  private final LogMessageBuilder logMessageBuilder;

  public DeleteKeysForCustomerCommand(
      String customerId,
      Collection<String> keys,
      CustomerConfigClientWebClientFactory factory) {
    super(customerId, factory);
    this.keys = keys;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.DELETE)
        .withKeyValue("ccRequestPattern", "effective-customer-configs/%s")
        .withOrg(customerId)
        .withKeyValue("keySize", keys.size());
  }

  /**
   * ("c1", [a, b]) gives "effective-customer-configs/c1?key=a&key=b".
   */
  static final String endpoint(String customerId, Collection<String> keys) {
    // Duplicate keys repeat as repeated parameters. An empty collection still gets the "?" prefix
    // from joining, so "c1" with no keys gives "effective-customer-configs/c1?".
    return endpoint(customerId) + keys.stream()
        .map(key -> "key=" + UrlUtils.encodePathVar(key))
        .collect(Collectors.joining("&", "?", ""));
  }

  private void callRaw() throws IOException {
    HttpClient httpclient = factory.getClient();
    HttpDelete httpRequest = new HttpDelete(factory.getBaseUrl() + endpoint(customerId, keys));
    factory.applyAuth(httpRequest);

    httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);

    logSuccess(logMessageBuilder, LOGGER);
  }

  public void callFailFast() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
    try {
      callRaw();
    } catch (IOException | RuntimeException e) {
      logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
    }
  }

}
