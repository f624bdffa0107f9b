/*
 * Lists the parameter kinds an event can carry. EventParameter.typeName turns each into its JSON
 * key.
 */
package app.metrics;

public enum ParameterType {
    Value,
    Action,
    Text,
    Index,
    Currency,
    Item,
    Level,
    Price,
    Amount,
    ScreenName,
    VirtualCurrencyName,
}
