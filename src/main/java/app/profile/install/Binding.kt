package app.profile.install

// A binding of a provider, collected into the map of kind 0.
class Binding(val provider: Any?)

// The class key that kind 0 stores every provider under.
class BindingKey
