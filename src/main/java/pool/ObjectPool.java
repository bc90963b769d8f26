package pool;

import app.discovery.ComponentQuery;
import app.discovery.PackageMatcher;
import app.discovery.QueryContext;
import app.dispatch2.ClientContext;
import app.dispatch2.RenbezaClient;
import app.transaction2.FailureBundleCodec;
import logging.ExtendedLogger;

import io.renbeza.client.domain.RenbezaTarget;

/**
 * What the client connectors share: which Renbeza app a package is, and the component query that
 * finds the app of a target (kind 3, ClientConnector.pool). Built with a log (kind 4) it is the
 * failure codec of a connector setup, which logs through that log.
 */
public final class ObjectPool implements FailureBundleCodec {
    public static final String PRODUCTION_PACKAGE = "io.renbeza";
    public static final String SANDBOX_SUFFIX = "sandbox";

    public final int kind;
    public final ExtendedLogger log;

    public ObjectPool(int kind) {
        this(kind, null);
    }

    public ObjectPool(int kind, ExtendedLogger log) {
        this.kind = kind;
        this.log = log;
    }

    @Override
    public ExtendedLogger getLog() {
        return this.log;
    }

    /** The target that a package is: the sandbox app, the production app, or ANY for another. */
    public final RenbezaTarget resolve(String packageName) {
        if ((PRODUCTION_PACKAGE + "." + SANDBOX_SUFFIX).equals(packageName)) {
            return RenbezaTarget.SANDBOX;
        }
        if (PRODUCTION_PACKAGE.equals(packageName)) {
            return RenbezaTarget.PRODUCTION;
        }
        return RenbezaTarget.ANY;
    }

    public final RenbezaTarget forPackage(String packageName) {
        return resolve(packageName);
    }

    /**
     * The query for the client's app of the target: its package for PRODUCTION or SANDBOX, either
     * of them for ANY (a query without a target, as the targets listing makes, then finds each).
     */
    public final ComponentQuery forTarget(RenbezaClient client, RenbezaTarget target) {
        PackageMatcher[] matchers;
        if (target == RenbezaTarget.PRODUCTION) {
            matchers = new PackageMatcher[]{new PackageMatcher(PRODUCTION_PACKAGE, null)};
        } else if (target == RenbezaTarget.SANDBOX) {
            matchers = new PackageMatcher[]{new PackageMatcher(PRODUCTION_PACKAGE, SANDBOX_SUFFIX)};
        } else {
            matchers = new PackageMatcher[]{new PackageMatcher(PRODUCTION_PACKAGE, null),
                    new PackageMatcher(PRODUCTION_PACKAGE, SANDBOX_SUFFIX)};
        }
        return new ComponentQuery(new QueryContext(new ClientContext(client), matchers));
    }
}
