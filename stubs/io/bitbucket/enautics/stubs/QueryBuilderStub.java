/* Stand-in for AEM's Query Builder service: it answers the members that the servlets call from the resource tree. */
package io.bitbucket.enautics.stubs;

import com.day.cq.search.Predicate;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Fakes the Query Builder by walking the whole resource tree depth-first from the root, keeping
 * each resource that satisfies the predicate group, and then applying offset and limit. It answers
 * only createQuery, getResult, getTotalMatches, getHits and getResource, and any other call throws
 * UnsupportedOperationException, whereas the real service implements its full API.
 */
public final class QueryBuilderStub {
    /** A QueryBuilder whose queries search the tree of the given resolver; the session they get is not used. */
    public static QueryBuilder create(ResourceResolver resolver) {
        return proxy(QueryBuilder.class, Map.of("createQuery", query -> proxy(Query.class, Map.of("getResult",
                none -> result(resolver.getResource("/"), (PredicateGroup) query[0])))));
    }

    private static SearchResult result(Resource root, PredicateGroup predicates) {
        List<Resource> matches = new ArrayList<>();
        collect(root, predicates, matches);
        List<Hit> hits = matches.stream()
                .skip(Long.parseLong(predicates.get("offset", "0")))
                .limit(Long.parseLong(predicates.get("limit", "10")))
                .map(resource -> proxy(Hit.class, Map.of("getResource", none -> resource)))
                .collect(Collectors.toList());
        return proxy(SearchResult.class, Map.of("getTotalMatches", none -> (long) matches.size(), "getHits", none -> hits));
    }

    private static void collect(Resource resource, PredicateGroup predicates, List<Resource> matches) {
        if (matches(resource, predicates)) {
            matches.add(resource);
        }
        resource.getChildren().forEach(child -> collect(child, predicates, matches));
    }

    private static boolean matches(Resource resource, Predicate predicate) {
        switch (predicate.getType()) {
            case PredicateGroup.TYPE:
                boolean all = ((PredicateGroup) predicate).allRequired();
                for (Predicate member : (PredicateGroup) predicate) {
                    if (matches(resource, member) != all) {
                        return !all;
                    }
                }
                return all;
            case "path":
                return resource.getPath().startsWith(predicate.get("path") + "/");
            case "type":
                return predicate.get("type").equals(resource.getValueMap().get("jcr:primaryType"));
            case "property":
                String name = predicate.get("property");
                int slash = name.lastIndexOf('/');
                Resource holder = slash < 0 ? resource : resource.getChild(name.substring(0, slash));
                String value = holder == null ? null : holder.getValueMap().get(name.substring(slash + 1), String.class);
                String wanted = predicate.get("value");
                if ("like".equals(predicate.get("operation"))) {
                    return value != null && value.matches(wanted.replaceAll("[^%_]+", "\\\\Q$0\\\\E").replace("%", ".*").replace("_", "."));
                }
                return wanted.equals(value);
            case "fulltext":
                String text = predicate.get("fulltext");
                // Unlike the real indexed full-text search, each whitespace-separated word here
                // only has to appear, ignoring case, as a substring of the resource name or of any
                // property value at or below it.
                return text == null || Arrays.stream(text.toLowerCase().split("\\s+")).allMatch((resource.getName() + text(resource)).toLowerCase()::contains);
            default:
                throw new UnsupportedOperationException("predicate " + predicate.getType());
        }
    }

    /** The property values of the resource and all below it. */
    private static String text(Resource resource) {
        StringBuilder text = new StringBuilder();
        resource.getValueMap().values().forEach(value -> text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        resource.getChildren().forEach(child -> text.append(text(child)));
        return text.toString();
    }

    /** An instance of the interface that answers each named method with its function of the arguments. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
                default:
                    return answers.getOrDefault(method.getName(), unanswered -> {
                        throw new UnsupportedOperationException(method.toString());
                    }).apply(args);
            }
        });
    }
}
