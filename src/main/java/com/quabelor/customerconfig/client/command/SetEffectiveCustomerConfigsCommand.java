/*
 * Posts a batch of key/value settings for one customer as a JSON list of XmConfig objects and
 * returns the map parsed from the response body. The two public constructors differ only in input
 * shape: both convert their pairs into a list and delegate to the private constructor, which
 * records the log context with the pair count. customerId, factory and endpoint come from the
 * parent class. Responses go through the inner ResponseHandler, and callFailFast routes any
 * IOException or RuntimeException to the shared not-found-or-other helper.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.domain.XmConfig;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetEffectiveCustomerConfigsCommand extends AbstractEffectiveCustomerConfigsCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger(SetEffectiveCustomerConfigsCommand.class);
  /**
   * Order and size match the input, and keySize in the log is this list's size. An empty input
   * still sends a request and logs keySize 0.
   */
  private final List<XmConfig> configs;
  private final LogMessageBuilder logMessageBuilder;
  /**
   * A non-static inner instance, so handleEntity can reach this command's logMessageBuilder. One
   * handler serves every call of this command.
   */
  private final ResponseHandler responseHandler = new ResponseHandler();

  private SetEffectiveCustomerConfigsCommand(
      String customerId,
      CustomerConfigClientWebClientFactory factory,
      List<XmConfig> configs) {
    super(customerId, factory);
    this.configs = configs;
    this.logMessageBuilder = LogMessageBuilder.builder()
        .withAction(LogMessageBuilder.Action.POST)
        .withKeyValue("ccRequestPattern", "effective-customer-configs/%s")
        .withOrg(customerId)
        .withKeyValue("keySize", configs.size());
  }

  public SetEffectiveCustomerConfigsCommand(
      String customerId,
      List<Map.Entry<String, String>> keyValuePairs,
      CustomerConfigClientWebClientFactory factory) {
    // Entries keep list order, and repeated keys stay as separate XmConfig items, so [(a,1),(a,2)]
    // sends two configs. A null list fails here with a NullPointerException before any request
    // exists.
    this(
        customerId,
        factory,
        keyValuePairs.stream()
            .map(kv -> new XmConfig(kv.getKey(), kv.getValue()))
            .collect(Collectors.toList()));
  }

  public SetEffectiveCustomerConfigsCommand(
      String customerId,
      Map<String, String> configs,
      CustomerConfigClientWebClientFactory factory) {
    // Pairs follow the map's own iteration order, and keys are unique by construction. A null map
    // fails here with a NullPointerException.
    this(
        customerId,
        factory,
        configs.entrySet().stream()
            .map(config -> new XmConfig(config.getKey(), config.getValue()))
            .collect(Collectors.toList()));
  }

  /**
   * AbstractResponseHandler throws HttpResponseException for statuses of 300 and above and calls
   * handleEntity only otherwise. The entity may be null when the reply has no body.
   */
  private class ResponseHandler extends AbstractResponseHandler<Map<String, String>> {
    @Override
    public Map<String, String> handleEntity(HttpEntity entity) throws IOException {
      return parseSuccessResponseBody(entity, logMessageBuilder);
    }
  }

  private Map<String, String> callRaw() throws IOException {
    HttpClient httpclient = factory.getClient();
    HttpPost httpRequest = new HttpPost(factory.getBaseUrl() + endpoint(customerId));
    factory.applyAuth(httpRequest);

    String payload = OBJECT_WRITER.writeValueAsString(configs);
    HttpEntity stringEntity = new StringEntity(payload, ContentType.APPLICATION_JSON);
    httpRequest.setEntity(stringEntity);

    // A status of 300 or more surfaces here as HttpResponseException, so the success log below is
    // reached only when the status is lower and parsing did not throw.
    Map<String, String> httpResult = httpclient.execute(httpRequest, responseHandler);

    logSuccess(logMessageBuilder, LOGGER);
    return httpResult;
  }

  public Map<String, String> callFailFast() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
    try {
      return callRaw();
    } catch (IOException | RuntimeException e) {
      // Every failure, including HttpResponseException from the handler and unchecked parse
      // errors, reaches the shared helper together with this command's log context.
      logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
      throw new RuntimeException(e); // Will never happen. This is just needed to compile
    }
  }

}
