/*
 * Runs a broker session over a protobuf message protocol. Outgoing legacy commands are wrapped in
 * a ProcessLegacyDeviceCommandInEccMode message and sent through a forwarder. encode and
 * handleResponse pass raw bytes through AppSettings together with the session's device.
 * parseResponse chooses the protobuf type from the response type of the device's current message,
 * so it depends on currentMessage describing the request in flight.
 */
package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;

import app.auth.AppSettings;
import db.DecodedResult;

import java.util.Objects;

public final class NextGenBrokerSession extends TRBroker {
    public static final int DEFAULT_FLAGS;

    @Override
    public final byte[] encode(byte[] data) {
        return AppSettings.encodeRequest(this.device, data);
    }

    @Override
    public final void handleResponse(byte[] data, ByteReadCallback callback) {
        // The decoded status and data go to the callback unchanged through notifyResult.
        DecodedResult result = AppSettings.decodeResponse(this.device, data);
        notifyResult(callback, result.status, result.data);
    }

    @Override
    public final void resetState() {
        Objects.requireNonNull(FrameworkContext.getInstance());
        throw null;
    }

    @Override
    public final void cancelOperation() {
        Objects.requireNonNull(FrameworkContext.getInstance());
        throw null;
    }

    @Override
    public final void closeSession(IntCallback callback) {
        this.device.state = 4;
        throw null;
    }

    public NextGenBrokerSession(DeviceConnection device) {
        super(device);
    }

    @Override
    public final void notifyEmpty(IntCallback callback) {
        // Completes at once with status 0 without sending anything.
        IntCallback.deliver(callback, 0);
    }

    @Override
    public final void parseResponse(byte[] data, TRBrokerSession.BrokerMessageResponseDelegate delegate) {
        byte[] body;
        // A missing response reports the translated code 39441 with no message.
        if (data == null) {
            delegate.onComplete(translateError(39441), null);
        } else {
            // The first two bytes are dropped before parsing. Data shorter than two bytes makes
            // the array size negative and throws NegativeArraySizeException.
            body = new byte[data.length - 2];
            System.arraycopy(data, 2, body, 0, body.length);
            GeneratedMessageLite message = null;

            // An unlisted response type, or a parse failure swallowed in any case, leaves message
            // null. The delegate still receives status 0, so a null message with status 0 signals
            // an unparsed body.
            switch(this.device.currentMessage.responseType) {
                case 129:
                    try {
                        message = NextGenProtocol.ConnectResponseInEccMode.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 131:
                    try {
                        message = NextGenProtocol.AuthorizeWithUserPinCodeResponseInEccMode.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 133:
                    try {
                        message = NextGenProtocol.AuthorizeWithDeviceModuleCodeResponseInEccMode.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 135:
                    try {
                        message = NextGenProtocol.UpdateEnvironmentPublicKeyResponseInEccMode.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 137:
                    try {
                        message = NextGenProtocol.ProcessLegacyDeviceResponseInEccMode.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 147:
                    try {
                        message = NextGenProtocol.RequestDevicePublicInfoResponse.parseFrom(body);
                    } catch (Exception ex) {
                    }
                    break;
                case 149:
                    try {
                        message = NextGenProtocol.ProvisionDeviceWithNewPayloadResponse.parseFrom(body);
                    } catch (Exception ex) {
                    }
            }

            delegate.onComplete(0, message);
        }
    }

    @Override
    public final void sendCommand(CommandMessage command, ByteReadCallback callback) {
        // A null command reports 0x9aff to the callback and sends nothing.
        if (command == null) {
            notifyResult(callback, 0x9aff, null);
        } else {
            // The original command's serialized bytes become the legacyCommand field of the
            // wrapper request.
            NextGenProtocol.ProcessLegacyDeviceCommandInEccMode request = (NextGenProtocol.ProcessLegacyDeviceCommandInEccMode)NextGenProtocol.ProcessLegacyDeviceCommandInEccMode.newBuilder().setLegacyCommand(ByteString.copyFrom(command.toByteArray())).build();
            // The wrapper keeps the original command's msgType alongside the wrapper's own request
            // and response type tags.
            CommandMessage wrapped = new CommandMessage(NextGenProtocol.TypeMsg.ProcessLegacyDeviceCommandTypeMsg, NextGenProtocol.TypeMsg.ProcessLegacyDeviceResponseTypeMsg, command.msgType);
            byte[] body = request.toByteArray();
            wrapped.writeBytes(body);
            // Replies are handled by a BrokerResponseForwarder in mode 1, built around the
            // caller's callback.
            send(wrapped, new BrokerResponseForwarder(callback, 1));
        }

    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
