/*
 * Builds one client service for owner, chosen by kind. Kind 3 gives a logger tagged "stat" and
 * kind 2 a RenbezaLog. Kind 0 gives a client manager over the owner's request manager. Kind 1
 * gives a config manager, and any other kind a transaction manager. Each of these last two is
 * built over the request manager retyped to its action class with its own tag, and only the
 * transaction view gets a ClientLambda.
 */
package app.dispatch2;

import app.action.RenbezaConfigManager;
import app.logging.RenbezaLog;
import app.logging.TaggedLogger;
import app.model.ClientLambda;
import app.transaction.RenbezaTransactionManager;
import io.renbeza.client.config.ConfigAction;
import io.renbeza.client.meta.StatsOptions;
import io.renbeza.client.transaction.TransactionAction;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServiceFactory extends Lambda implements Function0 {
    public final RenbezaClient owner;
    public final int kind;

    public ServiceFactory(RenbezaClient owner, int kind) {
        super(0);
        this.kind=kind;
        this.owner=owner;
    }

    public final Object invoke() {
        switch(kind) {
            case 3:
                RenbezaClient owner=this.owner;
                TaggedLogger tagged=owner.getLog().withTag("stat");
                Integer logLevel;
                StatsOptions statsOptions=owner.options.getStatsOptions();
                // The level comes from the stats options when both they and their level are set;
                // otherwise it is 5, so a client with no StatsOptions gets withId(5).
                if(statsOptions!=null&&(logLevel=statsOptions.getLogLevel())!=null) {
                    logLevel=(logLevel).intValue();
                } else {
                    logLevel=(5);
                }

                return new TaggedLogger(tagged.logger.withId(logLevel));
            case 2:
                return new RenbezaLog(this.owner);
            case 0:
                return new ClientManagerImpl(this.owner.requestManagerRef);
            case 1:
                RequestView requests=this.owner.requestManagerRef;
                return new RenbezaConfigManager(requests.retype(ConfigAction.class, "cfg", null));
            default:
                requests=this.owner.requestManagerRef;
                // The ClientLambda is built on the request manager's own owner, not directly on
                // this.owner.
                RenbezaClient client=requests.owner;
                return new RenbezaTransactionManager(requests.retype(TransactionAction.class, "txn", new ClientLambda(14, client)));
        }
    }
}
