package com.quabelor.customerconfig.client.command;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.slf4j.Logger;

/**
 * Base of every command: the shared JSON reader and writer, the plain response handler and the
 * logging helpers.
 */
public abstract class AbstractCommand {

	/**
	 * Unknown JSON properties are ignored, so the service can add fields without breaking reads.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected static final ObjectReader OBJECT_READER = OBJECT_MAPPER.reader();
	protected static final ObjectWriter OBJECT_WRITER = OBJECT_MAPPER.writer();

	/**
	 * Gives the body as a String, and throws HttpResponseException for a status of 300 and up.
	 */
	protected static final BasicResponseHandler BASIC_RESPONSE_HANDLER = new BasicResponseHandler();

	protected static void logSuccess(LogMessageBuilder logMessageBuilder, Logger logger) {
		logger.info(logMessageBuilder.build());
	}

	protected static void logSuccess(LogMessageBuilder logMessageBuilder, int statusCode, Logger logger) {
		logger.info(logMessageBuilder.withKeyValue(LogMessageBuilder.KEY_STATUSCODE, statusCode).build());
	}

	/**
	 * The status code is added when the exception carries one.
	 */
	protected static void logException(LogMessageBuilder logMessageBuilder, Exception exception, Logger logger) {
		if (exception instanceof HttpResponseException) {
			logMessageBuilder.withKeyValue(LogMessageBuilder.KEY_STATUSCODE, ((HttpResponseException) exception).getStatusCode());
		}
		logger.warn(logMessageBuilder.build(), exception);
	}

	/**
	 * Always throws: NotFoundCustomerConfigException for a 404, OtherCustomerConfigException for
	 * anything else.
	 */
	protected static void logThenThrowNotFoundOrOther(Exception exception, LogMessageBuilder logMessageBuilder, Logger logger)
			throws NotFoundCustomerConfigException, OtherCustomerConfigException {
		logException(logMessageBuilder, exception, logger);
		if (exception instanceof HttpResponseException
				&& ((HttpResponseException) exception).getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			throw new NotFoundCustomerConfigException(exception);
		}
		throw new OtherCustomerConfigException(exception);
	}

}
