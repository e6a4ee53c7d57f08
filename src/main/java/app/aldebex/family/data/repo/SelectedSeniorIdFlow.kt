package app.aldebex.family.data.repo
