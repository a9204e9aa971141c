output "zone_id" {
  value = "Z1"
}
