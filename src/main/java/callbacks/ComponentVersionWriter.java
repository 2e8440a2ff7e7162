package callbacks;

import com.carrier.mcframework.MCFrameworkError;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pulse.Lenel.Components.Authenticate;
import com.mellarel.app.pulse.Lenel.Customs.AnswerCode;
import com.mellarel.app.pulse.Lenel.Customs.ConvertToWritableMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Result of MCFramework.authorize (Authenticate.authorizeCallback): the error, null on success.
 */
public final class ComponentVersionWriter implements Function1<MCFrameworkError, Unit> {

    @Override
    public Unit invoke(MCFrameworkError error) {
        WritableMap data = Arguments.createMap();
        data.putBoolean("isAuthenticating", false);
        data.putBoolean("needsAuthentication", error != null);
        if (error != null) {
            data.putMap("error", ConvertToWritableMap.convertMCFrameworkErrorToMap(error, "authenticate.callback"));
            Authenticate.customs.processEvent(AnswerCode.ERROR_AUTHENTICATE_CALLBACK.getCode(), data);
        } else
            Authenticate.customs.processEvent(AnswerCode.SUCCESS_AUTHENTICATE_CALLBACK.getCode(), data);
        return Unit.INSTANCE;
    }
}
