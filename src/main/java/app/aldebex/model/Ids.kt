package app.aldebex.model
