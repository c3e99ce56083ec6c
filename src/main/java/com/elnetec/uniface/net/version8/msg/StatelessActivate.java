/*
 * Represents a stateless activation message that names a component and an operation as one
 * "component.operation" activate-parameters string. It is either parsed from received bytes,
 * recovering only the operation name, or built from a configuration with the string, its length
 * and the operation parameters set up front. When sending, construct writes the base message and
 * then the operation parameters.
 */
package com.elnetec.uniface.net.version8.msg;

import com.elnetec.uniface.net.Configuration;
import com.elnetec.uniface.net.version8.OperationParameters;

import java.nio.charset.StandardCharsets;

public class StatelessActivate extends Service
{

public static final byte MessageBytes[] = {
    65, 73, 115
};
private String route;
private String componentName;
private String operationName;
private OperationParameters operationParameters;

    public String getComponentName() {
        return super.getComponentName();
    }

    public void setComponentName(String componentName) {
        super.setComponentName(componentName);
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperationParameters getOperationParameters() {
        return operationParameters;
    }

    public void setOperationParameters(OperationParameters operationParameters) {
        this.operationParameters = operationParameters;
    }


public StatelessActivate(byte bytes[])
{
    super(bytes);
    String activateParameters = getActivateParameters();
    // activate parameters have the form "component.operation"
    operationName = activateParameters.substring(activateParameters.indexOf('.') + 1);
}

public StatelessActivate(Configuration config, String componentName, int clientServerId, 
            String operationName, OperationParameters operationParameters)
{
    super(config);
    setComponentName(componentName);
    setClientServerID(clientServerId);
    this.operationName = operationName;
    this.operationParameters = operationParameters;
    // Builds "component.operation". For example, "ORDERS" and "GET" give "ORDERS.GET", which is 10
    // bytes in UTF-8.
    String activateParameters = (new StringBuffer()).append(componentName).append(".").append(operationName).toString();
    setActivateParameters(activateParameters);
    // For "ORDERS.GET" and parameters needing 6 bytes, this gives 10 + 1 + 6 = 17.
    setActivateParametersLength(activateParameters.getBytes(StandardCharsets.UTF_8).length + 1 + operationParameters.needLength());
}

protected void construct()
{
    super.construct(MessageBytes);
    // Binds the parameters to this message before they add themselves. The byte-array constructor
    // leaves operationParameters unset, so setOperationParameters is needed before construct or
    // needLength.
    operationParameters.setMessage(this);
    operationParameters.addParameters();
}

protected int needLength()
{
    return super.needLength() + operationParameters.needLength();
}

}
